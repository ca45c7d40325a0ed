/*
 * Collects the second stage of a loan application: residence area and street address, marital
 * status, education, school, and two contacts, each with a relationship, a name and a phone
 * number. The application id comes from the launching intent. Province and city come back from
 * ChooseBankAreaActivity under request code 1; the other choice fields are filled by option-picker
 * dialogs. Pressing next runs validateForm, and only if it passes does submitForm post every field
 * with the id. A success reply opens a dialog that either confirms the loan through confirmLoan or
 * opens LoanDetailCallActivity with the same id. Across these steps the activity shares
 * loanApplyId, bankProvince and bankCity.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.customview.FormInputView;
import com.lormevio.ui.guide.GuideButtonClickListener;
import com.lormevio.ui.dialog.OptionPickerDialog;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.util.Validator;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 填写贷款详细信息
 */

public class LoanFillDetailInfoActivity extends BaseFormActivity {

    private final int pageType = 1;

    /**
     * Set only by onActivityResult from the area picker. validateForm requires both to be
     * non-empty, and submitForm sends them as clocProvince and clocCity.
     */
    private String bankProvince, bankCity;
    private FormInputView formAddress, formMaritalStatus, formEducation, formSchoolGraduation;
    private FormInputView formFirstRelationship, formSecondRelationship;
    private FormInputView formFirstName, formSecondName, formFirstPhone, formSecondPhone;

    private EditText detailAddressEdit;
    /**
     * Starts as "" and is replaced in onParseIntent by the LOAN_APPLY_ID extra that start()
     * writes. It is the only key that ties submitForm, confirmLoan and the call-detail screen to
     * one application.
     */
    private String loanApplyId = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_fill_detail_info;
    }

    @Override
    protected int getTitleRes() {
        return R.string.fill_information;
    }

    @Override
    protected void onParseIntent(Intent intent) {
        super.onParseIntent(intent);
        // The key must match the one written in start(); getStringExtra returns null if the extra
        // is absent.
        loanApplyId = intent.getStringExtra("LOAN_APPLY_ID");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent leaves the province, city and address row as
        // they were.
        if (resultCode != RESULT_OK || data == null)
            return;
        switch (requestCode) {
            // Request code 1 is the one chooseBankArea passes to startActivityForResult. Both
            // province and city are kept for submission, but only the city is shown in the row.
            case 1:
                bankProvince = data.getStringExtra("BANK_PROVINCE");
                bankCity = data.getStringExtra("BANK_CITY");
                formAddress.setContent(bankCity);
                break;
        }
    }

    @Override
    protected void initViews() {
        // Rows built with setFormType(0) get a right arrow and a click listener that opens a
        // picker or the area screen. Rows with setFormType(1) get no listener, and their text is
        // read back through getContent() when validating and submitting.
        formAddress = (FormInputView) findViewById(R.id.form_address);
        formAddress.setFormType(0).setTitleRes(R.string.form_title_address)
                .setHintRes(R.string.hint_loan_choose_city).setRightIcon(R.drawable.gjj_accout_arrow)
                .setFormBackground(R.drawable.form_item_selector)
                .setFormClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chooseBankArea();
                    }
                });

        detailAddressEdit = (EditText) findViewById(R.id.et_detail_address);
        formMaritalStatus = (FormInputView) findViewById(R.id.form_marital_status);
        formMaritalStatus.setFormType(0).setTitleText("婚姻状况：")
                .setHintRes(R.string.hint_marital_status).setRightIcon(R.drawable.gjj_accout_arrow)
                .setFormBackground(R.drawable.form_item_selector)
                .setFormClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMaritalStatusPicker();
                    }
                });

        formEducation = (FormInputView) findViewById(R.id.form_level_education);
        formEducation.setFormType(0).setTitleText("文化程度：")
                .setHintRes(R.string.hint_level_education).setRightIcon(R.drawable.gjj_accout_arrow)
                .setFormBackground(R.drawable.form_item_selector)
                .setFormClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEducationPicker();
                    }
                });

        formSchoolGraduation = (FormInputView) findViewById(R.id.form_school_graduation);
        formSchoolGraduation.setFormType(1).setTitleText("毕业院校：")
                .setHintRes(R.string.hint_school_graduation);

        formFirstRelationship = (FormInputView) findViewById(R.id.form_first_relationship);
        formFirstRelationship.setFormType(0).setTitleRes(R.string.form_title_relationship)
                .setHintRes(R.string.hint_choose_relationship).setRightIcon(R.drawable.gjj_accout_arrow)
                .setFormBackground(R.drawable.form_item_selector)
                .setFormClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFirstRelationPicker();
                    }
                });

        formFirstName = (FormInputView) findViewById(R.id.form_first_name);
        formFirstName.setFormType(1).setTitleRes(R.string.name_text)
                .setHintRes(R.string.input_name_hint);
        formFirstPhone = (FormInputView) findViewById(R.id.form_first_phone_number);
        formFirstPhone.setFormType(1).setTitleRes(R.string.phone_number)
                .setHintRes(R.string.empty_mobile_number_hint);
        // Both phone rows get the same setupPhoneInput treatment on their edit text, and both are
        // later checked with Validator.isValidPhone.
        CollectionUtils.setupPhoneInput(formFirstPhone.getFormEditText());

        formSecondRelationship = (FormInputView) findViewById(R.id.form_second_relationship);
        formSecondRelationship.setFormType(0).setTitleRes(R.string.form_title_relationship)
                .setHintRes(R.string.hint_choose_relationship).setRightIcon(R.drawable.gjj_accout_arrow)
                .setFormBackground(R.drawable.form_item_selector)
                .setFormClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSecondRelationPicker();
                    }
                });

        formSecondName = (FormInputView) findViewById(R.id.form_second_name);
        formSecondName.setFormType(1).setTitleRes(R.string.name_text)
                .setHintRes(R.string.input_name_hint);
        formSecondPhone = (FormInputView) findViewById(R.id.form_second_phone_number);
        formSecondPhone.setFormType(1).setTitleRes(R.string.phone_number)
                .setHintRes(R.string.empty_mobile_number_hint);
        CollectionUtils.setupPhoneInput(formSecondPhone.getFormEditText());

        TextView nextTextView = (TextView) findViewById(R.id.tv_next_step);
        nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm shows a toast for the first failing field and returns false, so no
                // request is sent until every check passes.
                if (validateForm()) {
                    submitForm();
                }
            }
        });
    }

    private void submitForm() {
        // The loading dialog is dismissed at the start of the response callback, whether the reply
        // reports success or not.
        showLoadingDialog(false);
        String url = ApiConfig.getInstance().getLoanSubmitUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("applyId", loanApplyId);
        // Sent as a fixed value alongside applyId on every submission from this screen.
        params.add("itype", "3");
        params.add("clocProvince", bankProvince);
        params.add("clocCity", bankCity);
        // Trimmed here the same way validateForm trims it, so the value sent is the one that was
        // checked for emptiness.
        params.add("clocAddress", detailAddressEdit.getText().toString().trim());
        params.add("chyzk", formMaritalStatus.getContent());//婚姻状况
        params.add("cwhcd", formEducation.getContent());//文化程度
        params.add("cschool", formSchoolGraduation.getContent());//毕业院校
        // The first contact uses the keys relation, name and mobile; the second uses the same keys
        // with a trailing 2.
        params.add("relation", formFirstRelationship.getContent());
        params.add("name", formFirstName.getContent());
        params.add("mobile", formFirstPhone.getContent());
        params.add("relation2", formSecondRelationship.getContent());
        params.add("name2", formSecondName.getContent());
        params.add("mobile2", formSecondPhone.getContent());
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                // Code 1 is treated as success and leads to the choice dialog; any other code
                // shows the server description alongside a fallback error string, and the user
                // stays on the form.
                if (msg.getCode() == 1) {
                    showConfirmDialog();
                } else {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * Sends only the application id, so the form data must already have been accepted by
     * submitForm. It is reached only from the confirm button in showConfirmDialog, and on success
     * it opens the loan order list.
     */
    private void confirmLoan() {
        showLoadingDialog(false);
        String url = ApiConfig.getInstance().getLoanConfirmUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("applyId", loanApplyId);
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                if (msg.getCode() == 1) {
                    LoanOrderListActivity.start((Context) LoanFillDetailInfoActivity.this);
                } else {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * Each call builds a new dialog. The chosen item's getValue() is written into the row, and
     * that string is what validateForm checks for emptiness and submitForm sends as chyzk.
     * Arrays.asList gives a fixed-size list, unlike the ArrayList the other pickers build.
     */
    public void showMaritalStatusPicker() {
        OptionPickerDialog dialog = new OptionPickerDialog(this);
        List<OptionPickerDialog.OptionItem> list = Arrays.asList(new OptionPickerDialog.OptionItem("0", "已婚"),
                new OptionPickerDialog.OptionItem("1", "未婚"));
        dialog.setOptions(list);
        dialog.setTitle("婚姻状况");
        dialog.setOnItemClickListener(new GuideButtonClickListener<OptionPickerDialog.OptionItem>() {
            @Override
            public void onButtonClick(View view, OptionPickerDialog.OptionItem data) {
                formMaritalStatus.setContent(data.getValue());
            }
        });
        dialog.show();
    }

    /**
     * Same pattern as the marital picker, with five education levels; the chosen value is sent as
     * cwhcd.
     */
    public void showEducationPicker() {
        OptionPickerDialog dialog = new OptionPickerDialog(this);
        List<OptionPickerDialog.OptionItem> list = new ArrayList<>();
        list.add(new OptionPickerDialog.OptionItem("0", "大专以下"));
        list.add(new OptionPickerDialog.OptionItem("1", "大专"));
        list.add(new OptionPickerDialog.OptionItem("2", "本科"));
        list.add(new OptionPickerDialog.OptionItem("3", "硕士"));
        list.add(new OptionPickerDialog.OptionItem("4", "博士及以上"));
        dialog.setOptions(list);
        dialog.setTitle("文化程度");
        dialog.setOnItemClickListener(new GuideButtonClickListener<OptionPickerDialog.OptionItem>() {
            @Override
            public void onButtonClick(View view, OptionPickerDialog.OptionItem data) {
                formEducation.setContent(data.getValue());
            }
        });
        dialog.show();
    }

    /**
     * The first contact is offered only close-family options, a different set from the second
     * contact's picker, and the two rows are filled independently.
     */
    public void showFirstRelationPicker() {
        OptionPickerDialog dialog = new OptionPickerDialog(this);
        List<OptionPickerDialog.OptionItem> list = new ArrayList<>();
        list.add(new OptionPickerDialog.OptionItem("0", "配偶"));
        list.add(new OptionPickerDialog.OptionItem("1", "父母"));
        list.add(new OptionPickerDialog.OptionItem("2", "子女"));
        dialog.setOptions(list);
        dialog.setTitle("第一联系人");
        dialog.setOnItemClickListener(new GuideButtonClickListener<OptionPickerDialog.OptionItem>() {
            @Override
            public void onButtonClick(View view, OptionPickerDialog.OptionItem data) {
                formFirstRelationship.setContent(data.getValue());
            }
        });
        dialog.show();
    }

    /**
     * The second contact offers relatives, colleagues, classmates and friends; the result goes to
     * formSecondRelationship and is sent as relation2.
     */
    public void showSecondRelationPicker() {
        OptionPickerDialog dialog = new OptionPickerDialog(this);
        List<OptionPickerDialog.OptionItem> list = new ArrayList<>();
        list.add(new OptionPickerDialog.OptionItem("0", "亲属"));
        list.add(new OptionPickerDialog.OptionItem("1", "同事"));
        list.add(new OptionPickerDialog.OptionItem("2", "同学"));
        list.add(new OptionPickerDialog.OptionItem("3", "朋友"));
        dialog.setOptions(list);
        dialog.setTitle("第二联系人");
        dialog.setOnItemClickListener(new GuideButtonClickListener<OptionPickerDialog.OptionItem>() {
            @Override
            public void onButtonClick(View view, OptionPickerDialog.OptionItem data) {
                formSecondRelationship.setContent(data.getValue());
            }
        });
        dialog.show();
    }

    /**
     * Shown only after a successful submit. The negative button confirms the loan, and the
     * positive button opens the call-detail screen with the same application id.
     */
    private void showConfirmDialog() {
        String message = "下一步获取详单有助于提高贷款成功几率，也可以直接确认贷款。确认贷款后请保持电话畅通，稍后会有信贷员与您联系。";
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setNegativeButton(R.string.loan_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmLoan();
                    }
                })
                .setPositiveButton(R.string.get_detail_calls, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoanDetailCallActivity.start(LoanFillDetailInfoActivity.this, loanApplyId);
                    }
                }).create();
        // Touching outside does not close the dialog, so the user has to pick one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * The checks run in a fixed order and only the first failure shows a toast. For example, both
     * phones filled but the second not matching isValidPhone gives hint_wrong_phone_number, and
     * true is returned only when every branch is passed.
     */
    private boolean validateForm() {
        if (StringUtils.isEmpty(bankProvince) || StringUtils.isEmpty(bankCity)) {
            showToast(R.string.hint_loan_choose_city);
        } else if (StringUtils.isEmpty(detailAddressEdit.getText().toString().trim())) {
            showToast(R.string.hint_detail_address);
        } else if (StringUtils.isEmpty(formMaritalStatus.getContent())) {
            showToast(R.string.hint_marital_status);
        } else if (StringUtils.isEmpty(formEducation.getContent())) {
            showToast(R.string.hint_level_education);
        } else if (StringUtils.isEmpty(formSchoolGraduation.getContent())) {
            showToast(R.string.hint_school_graduation);
        } else if (StringUtils.isAnyEmpty(formFirstRelationship.getContent(), formSecondRelationship.getContent())) {
            showToast(R.string.hint_choose_relationship);
        } else if (StringUtils.isAnyEmpty(formFirstName.getContent(), formSecondName.getContent())) {
            showToast(R.string.input_name_hint);
        } else if (StringUtils.isAnyEmpty(formFirstPhone.getContent(), formSecondPhone.getContent())) {
            showToast(R.string.empty_mobile_number_hint);
        } else if (!Validator.isValidPhone(formFirstPhone.getContent()) || !Validator.isValidPhone(formSecondPhone.getContent())) {
            showToast(R.string.hint_wrong_phone_number);
        } else {
            return true;
        }
        return false;
    }

    /**
     * The request code must stay 1 to match the switch in onActivityResult, or the picked area is
     * dropped.
     */
    private void chooseBankArea() {
        Intent intent = new Intent(this, ChooseBankAreaActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Writes the application id under the key that onParseIntent reads back.
     */
    public static void start(Context context, String loanApplyId) {
        Intent intent = new Intent(context, LoanFillDetailInfoActivity.class);
        intent.putExtra("LOAN_APPLY_ID", loanApplyId);
        context.startActivity(intent);
    }
}
