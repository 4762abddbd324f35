/*
 * Lets a signed-in user change their password. onCreate first sends the user to login when the
 * application holds no access token, then wires the form. One TextWatcher on the new and
 * confirmation fields enables the button only when both match and are longer than four characters.
 * A click builds an AccountRep from the three fields and the last logged-in user's id. It runs the
 * REST changePassword call through HttpCallAsyncTask behind a progress dialog, and the handler's
 * onSuccess or onError clears the fields and shows a success or error message.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdadex.busapp.dtos.User;
import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.tasks.HttpCallAsyncTask;

import okhttp3.Headers;

import retrofit2.Call;

public class ChangePasswordActivity extends BaseLocaleAppCompactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication mainApplication = (MainApplication) getApplication();
        // With no token, startLoginActivity clears the stored token, opens the login screen and
        // finishes this one.
        if (!mainApplication.hasAccessToken()) {
            startLoginActivity();
        }

        final EditText currentPasswordText = (EditText) findViewById(R.id.current_password);
        final EditText passwordText = (EditText) findViewById(R.id.password);
        final EditText confirmedPasswordText = (EditText) findViewById(R.id.confirmed_password);
        final Button changedPasswordButton = (Button) findViewById(R.id.change_password_btn);
        // The watcher below only runs on edits, so the button must start disabled while all fields
        // are empty.
        changedPasswordButton.setEnabled(false);

        final TextView errorMessageTextView = (TextView) findViewById(R.id.error_message);
        final TextView successMessageTextView = (TextView) findViewById(R.id.success_message);

        TextWatcher passwordTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each new-password field needs at least 5 characters and both must be equal. For
                // example, "abcd"/"abcd" keeps the button off, "abcde"/"abcde" turns it on and
                // "abcde"/"abcdf" keeps it off. The current password is not checked here.
                boolean enabled = (passwordText.getText().length() > 4
                        && confirmedPasswordText.getText().length() > 4)
                        && passwordText.getText().toString().equals(confirmedPasswordText.getText().toString());
                changedPasswordButton.setEnabled(enabled);
            }
        };

        // The same watcher is registered on both fields, so editing either one re-evaluates the
        // rule; the current-password field has no watcher.
        passwordText.addTextChangedListener(passwordTextWatcher);
        confirmedPasswordText.addTextChangedListener(passwordTextWatcher);

        changedPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so another tap cannot send a second request while this one
                // runs; every handler path sets it enabled again.
                changedPasswordButton.setEnabled(false);
                String password = passwordText.getText().toString();
                String confirmedPassword = confirmedPasswordText.getText().toString();
                String currentPassword = currentPasswordText.getText().toString();

                AccountRep accountRep = new AccountRep();
                accountRep.setConfirmedPassword(confirmedPassword);
                accountRep.setCurrentPassword(currentPassword);
                accountRep.setPassword(password);
                // The last logged-in user is dereferenced directly, so it must be set before this
                // screen is used; its id names the account to change.
                accountRep.setUserId(mainApplication.getLastLoggedInUserInfo().getId());
                Call<AccountRep> changePasswordCall = mainApplication.getRestApi().changePassword(accountRep);

                final HttpCallAsyncTask asyncTask = new HttpCallAsyncTask(
                        ChangePasswordActivity.this, changePasswordCall);

                // Shown before execute so it covers the whole call; true makes it indeterminate.
                // Both onSuccess and onError dismiss it first.
                final ProgressDialog progressDialog = ProgressDialog.show(ChangePasswordActivity.this,
                        "Changing Password",
                        "Please wait...", true);

                asyncTask.setHandler(new HttpCallAsyncTask.Handler<AccountRep>() {
                    @Override
                    public void onSuccess(AccountRep result, Headers headers) {
                        progressDialog.dismiss();
                        // A null body or a false result flag is handled like a failure, with the
                        // same message as onError.
                        if(result != null && result.isResult()) {
                            // OkHttp's Headers.get matches names case-insensitively. The user
                            // record is rebuilt from these headers plus the password in the
                            // response body, and it replaces the stored last-logged-in user.
                            String userId = headers.get("Userid");
                            String username = headers.get("username");
                            String locationId = headers.get("Locationid");
                            User user = new User(userId, username, result.getPassword(), locationId);

                            mainApplication.setLastLoggedInUserInfo(user);

                            successMessageTextView.setText("Password is successfully changed.");
                            successMessageTextView.setVisibility(View.VISIBLE);
                            errorMessageTextView.setVisibility(View.GONE);
                            // Clearing the fields fires the watcher, which disables the button;
                            // the setEnabled(true) after the clearing turns it back on.
                            confirmedPasswordText.setText("");
                            currentPasswordText.setText("");
                            passwordText.setText("");
                            changedPasswordButton.setEnabled(true);

                            // On success the form is hidden and the message box shown in its
                            // place.
                            findViewById(R.id.password_change_form).setVisibility(View.GONE);
                            findViewById(R.id.message_box).setVisibility(View.VISIBLE);
                        } else {
                            // Enabled before the fields are cleared. The clearing then fires the
                            // watcher, which disables it again because the fields are empty.
                            changedPasswordButton.setEnabled(true);
                            confirmedPasswordText.setText("");
                            currentPasswordText.setText("");
                            passwordText.setText("");
                            errorMessageTextView.setText("Change password failed.");
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            successMessageTextView.setVisibility(View.GONE);
                        }

                        // Runs for both outcomes, so the cursor returns to the current-password
                        // field.
                        currentPasswordText.requestFocus();
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        // Same sequence as the failed-result branch: the enable comes before the
                        // clearing, so the watcher leaves the button disabled.
                        changedPasswordButton.setEnabled(true);
                        confirmedPasswordText.setText("");
                        currentPasswordText.setText("");
                        passwordText.setText("");
                        errorMessageTextView.setText("Change password failed.");
                        errorMessageTextView.setVisibility(View.VISIBLE);
                        successMessageTextView.setVisibility(View.GONE);
                        currentPasswordText.requestFocus();
                    }
                });
                asyncTask.execute();
            }
        });
    }

    /**
     * finishActivity(0) finishes an activity this one started for result with request code 0; it
     * does not finish this activity.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finishActivity(0);
    }

    /**
     * finish() removes this screen from the back stack, so back from login does not return here.
     */
    private void startLoginActivity() {
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.unsetAccessToken();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true without inflating a menu resource, so the bar shows no option items besides the
     * up arrow enabled in onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
