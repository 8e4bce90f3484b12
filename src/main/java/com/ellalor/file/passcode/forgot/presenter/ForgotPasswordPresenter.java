/*
 * Runs the reset-code flow for the forgot-password screen. sendVerifyCode checks the network and
 * the saved recovery email, makes a random code, stores it in VerifyCodeStorage and asks
 * ApiRequests to email it while a progress dialog shows. The network result comes back through
 * onSuccess or onError, since the presenter registers itself as the request callback, and either
 * one dismisses the progress. verifyCode compares typed input with the stored code and calls the
 * view's isSpecialActivity on a match.
 */
package com.ellalor.file.passcode.forgot.presenter;

import android.content.Context;

import com.ellalor.file.activities.base.BasePresenter;
import com.ellalor.file.models.api.ResponseForgotPass;
import com.ellalor.file.network.ApiRequests;
import com.ellalor.file.network.RequestCallback;
import com.ellalor.file.network.RequestType;
import com.ellalor.file.passcode.forgot.storage.VerifyCodeStorage;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.v2.R;
import com.common.Prefs;
import com.common.ToastHelper;

import java.security.SecureRandom;

public class ForgotPasswordPresenter extends BasePresenter<ForgotPasswordView> implements RequestCallback {
    private Context context;
    private ApiRequests api;
    VerifyCodeStorage verifyStore;

    public ForgotPasswordPresenter(Context context) {
        super("");
        this.context = context;
        // Passing this presenter as the callback is what routes request results to onSuccess and
        // onError below.
        api = new ApiRequests(this);
        verifyStore = new VerifyCodeStorage(context);
    }

    public void sendVerifyCode() {
        if (!ToastHelper.isNetworkAvailable(context)) {
            ToastHelper.showToast(context, context.getString(R.string.msg_please_check_internet_connect));
            return;
        }

        String recoverEmail = Prefs.get(context, "EMAIL_RESTORE", "");
        if (recoverEmail != null && !recoverEmail.isEmpty()) {
            String code = generateCode();
            // The code is saved before the email is sent, so the save time marks the start of its
            // 30-minute validity even if the request fails.
            verifyStore.saveVerifyCode(code);
            sendEmail(recoverEmail, code);
        } else {
            ToastHelper.showToast(context, context.getString(R.string.there_is_no_security_mail));
        }
    }

    public void sendEmail(String recoverEmail, String code) {
        FileUtils2.showProgress(context, context.getString(R.string.status_please_waiting));
        api.verifyResetCode("com.ellalor.file.v2", recoverEmail, code);
    }

    // Six random lowercase hex digits
    private String generateCode() {
        // nextInt(0x1000000) gives 0 to 16777215, the range of six hex digits; for example 255 is
        // zero-padded to "0000ff".
        return String.format("%06x", new SecureRandom().nextInt(0x1000000));
    }

    public void verifyCode(String code) {
        String verifyCode = verifyStore.getVerifyCode();
        // Matching ignores case, so typing "0000FF" matches a stored "0000ff". Storage returns an
        // empty string once a code expires, and empty input is refused, so an expired code never
        // matches.
        if (code != null && code.equalsIgnoreCase(verifyCode) && !code.isEmpty()) {
            getView().isSpecialActivity();
        } else {
            if (code.isEmpty()) {
                ToastHelper.showToast(context, context.getString(R.string.enter_reset_code));
            } else {
                ToastHelper.showToast(context, context.getString(R.string.reset_code_not_correct));
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String data) {
        // Only FORGOT_PASS_CODE results are acted on; other request types are ignored here.
        if (type.equals(RequestType.FORGOT_PASS_CODE)) {
            ResponseForgotPass response = FileUtils2.fromJson(data, ResponseForgotPass.class);
            ToastHelper.showToast(context, context.getString(R.string.reset_pass_confirm_sent_email));
            FileUtils2.dismissProgress();
        }
    }

    @Override
    public void onError(RequestType type, String data) {
        if (type.equals(RequestType.FORGOT_PASS_CODE)) {
            ToastHelper.showToast(context, context.getString(R.string.please_try_again));
            FileUtils2.dismissProgress();
        }
    }
}
