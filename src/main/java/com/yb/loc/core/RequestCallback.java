package com.yb.loc.core;

import org.xutils.common.Callback;

/**
 * The answer of one server call, delivered on the main thread by xUtils. A class rather than an
 * interface: xUtils reads the String answer type from the callback's superclass.
 */
public abstract class RequestCallback implements Callback.CommonCallback<String> {
}
