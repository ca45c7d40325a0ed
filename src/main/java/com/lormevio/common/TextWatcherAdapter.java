package com.lormevio.common;

/**
 * SimpleTextWatcher 的另一个名字
 */
public abstract class TextWatcherAdapter extends SimpleTextWatcher {
}
