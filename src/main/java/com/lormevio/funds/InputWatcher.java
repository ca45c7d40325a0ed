package com.lormevio.funds;

import com.lormevio.common.SimpleTextWatcher;

/**
 * 旧版绑定账户页：输入变化时更新提交按钮
 */
class InputWatcher extends SimpleTextWatcher {
    private final GjjAddAccountActivity activity;

    InputWatcher(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(android.text.Editable s) {
        activity.updateSubmitState();
    }
}
