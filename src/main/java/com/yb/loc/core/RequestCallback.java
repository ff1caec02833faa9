package com.yb.loc.core;

import org.xutils.common.Callback;

/**
 * The answer of one server call, delivered on the main thread by xUtils.
 */
public interface RequestCallback extends Callback.CommonCallback<String> {
}
