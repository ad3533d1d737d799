package com.renvaro.business;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renvaro.android.extensions.AccountAuthenticatorActivityBase;
import com.renvaro.business.auth.AuthenticationOperationException;
import com.renvaro.business.auth.LoginFunctions;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.auth.UserLoginTask;
import com.renvaro.common.QualifiedUserName;
import com.renvaro.common.StringUtility;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the Android Account Manager flow for authenticating against in-app objects
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivityBase
{
	/**
	 * Links onActivityResult to the additional verification screen, which is started from both
	 * loadFromIntent and onAuthenticationResult.
	 */
	private static final int ADDITIONAL_VERIFICATION_ACTIVITY_REQUEST_CODE = 1;

    /**
     * translateErrorMessage replaces a message only when it equals this text exactly. Any other
     * message is shown unchanged.
     */
    private static final String LogonFailureUnknownUserOrBadPassword = "Logon failure: unknown user or bad password";
	private QualifiedUserName _username;
	private String _state;

	/** Was the original caller asking for an entirely new account? */
	protected boolean _requestNewAccount = false;
	private Boolean _confirmCredentials = false;

	/** Keep track of the login task so can cancel it if requested */
	private UserLoginTask _authTask = null;

	/** Keep track of the progress dialog so we can dismiss it */
	private ProgressDialog _progressDialog = null;

	/** Thread pool for executing authentication tasks */
	private ExecutorService _threadPool = Executors.newCachedThreadPool();

	/** Field used to display authentication error to user */
	private TextView _errorTextView;

	/** Field used to get the account user name */
	private EditText _usernameEditView;

	/** Field used to get the account password. */
	private EditText _passwordEditView;

	/** Field used to display the authentication message */
	private TextView _messageTextView;

	/** Field used to display a 'Show Password' Checkbox. */
	private CheckBox _showPasswordCheckbox;

	/**
	 * Display an error message to the user
	 * 
	 * @param errorMessageId
	 *            Resource id of the message to display
	 */
	private void showError(int errorMessageId)
	{
		showError(getString(errorMessageId));
	}

	/**
	 * Display an error message to the user
	 * 
	 * @param errorMessage
	 *            The message to display
	 */
	private void showError(final String errorMessage)
	{
        // The update is posted to the UI thread so that showError can be called from any thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Display via a text view if visible
                if (_errorTextView != null && _errorTextView.getVisibility() == TextView.VISIBLE)
                {
                    _errorTextView.setText(errorMessage);
                }
                else
                {
                    // Defer to a dialog if no text view
                    getDialogHelper().showError(errorMessage);
                }
            }
        });
	}

	/**
	 * Allow the user to edit the user name if a new account is being created
	 * 
	 * @return true if the user name may be edited
	 */
	private boolean canEditUserName()
	{
		// The name can be edited only for a brand new account. Confirming credentials keeps it
		// fixed, even when no name was supplied.
		return _requestNewAccount && !_confirmCredentials;
	}

	/**
	 * Called when response is received from the server for confirm credentials request.
	 * 
	 * @param result
	 *            The result of the authentication attempt.
	 */
	private void finishConfirmCredentials(UserLoginResult result, boolean informationCorrect)
	{
		// Now we have the password in the result so update Account Manager
		NewAuthenticator.getInstance().getAccountManagementUtils()
				.updatePasswordForAccount(result.getUserName(), result.getPassword());

		// Return the result for this activity
		Intent intent = new Intent();

		// Carries informationCorrect back to the account manager caller.
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, informationCorrect);

		// The bundle goes both to the account authenticator response and to the activity result
		// before finishing.
		this.setAccountAuthenticatorResult(intent.getExtras());
		this.setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Called when response is received from the server for authentication request. See
	 * onAuthenticationResult(). Sets the AccountAuthenticatorResult which is sent back to the caller.
	 * 
	 * @param result
	 *            The result of the authentication attempt.
	 */
	private void finishLogin(String userName, UserLoginResult result)
	{
		// Update the result for this activity
		String accountName = result.getUserName().toString();

		String accountType = NewAuthenticator.getInstance().getAuthenticationConfig()
				.getAccountTypeName();

		AuthenticationOperationException exception = null;

		try
		{
			// Either callback hands the credentials to the authenticator. The flag is true when
			// they are ready and false when loading failed.
			LoginFunctions.createCredentialsFromLoginResult(userName, result,
					new NewUserCredentials.CredentialReadinessListener()
					{
						@Override
						public void onCredentialsLoadFailure(NewUserCredentials credentials)
						{
							// Provide the credentials to the authenticator
							NewAuthenticator.getInstance()
									.setCurrentCredentials(credentials, false);
						}

						@Override
						public void onCredentialsReady(NewUserCredentials credentials)
						{
							// Provide the credentials to the authenticator
							NewAuthenticator.getInstance().setCurrentCredentials(credentials, true);
						}
					});
		}
		catch (AuthenticationOperationException e)
		{
			exception = e;
		}

		// Save the account manager result (needs to happen no matter what)
		Intent intent = new Intent();

		// On failure the intent has no extras, so getExtras gives null and the caller receives
		// RESULT_CANCELED.
		if (exception == null)
		{
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);

			// Set the account manager result
			this.setAccountAuthenticatorResult(intent.getExtras());
			this.setResult(RESULT_OK, intent);
		}
		else
		{
			// Set the account manager result to indicate failure
			this.setAccountAuthenticatorResult(intent.getExtras());
			this.setResult(RESULT_CANCELED, intent);
		}

		// Finish this activity
		this.finish();
	}

	/**
	 * Get a string representation of failure reason from the exception
	 * 
	 * @param t
	 *            The exception to output
	 * @return The failure reason as a string
	 */
	private String getErrorStringFromThrowable(Throwable t)
	{
		// Walks down to the deepest cause. It stops when getCause is null or returns the throwable
		// itself, so a self-referencing cause cannot loop forever. Only the root's message is
		// translated. An empty message falls back to toString, for example "java.io.IOException".
		if (t.getCause() == null || t.getCause() == t)
		{
			if (!StringUtility.isNullOrEmpty(t.getMessage()))
			{
				// Just return the main error message
				return translateErrorMessage(t.getMessage());
			}
			else
			{
				// Abort if no message available
				return t.toString();
			}
		}
		else
		{
			// Recurse down to the root exception
			return getErrorStringFromThrowable(t.getCause());
		}
	}

	/**
	 * Hide the progress dialog that is being shown during authentication
	 */
	private void hideProgress()
	{
		// The field is cleared, so a second call does nothing.
		if (_progressDialog != null)
		{
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	/**
	 * Initialise the password edit field.
	 */
	private void initialisePassword()
	{
		if (!_requestNewAccount)
		{
			_passwordEditView.requestFocus();
		}
	}

	/**
	 * Initialise the 'Show Password' checkbox field.
	 */
	private void initialiseShowPassword()
	{
		// The password always starts masked, whatever the checkbox shows.
		showPassword(false);
	}

	/**
	 * Initialise the user name edit field.
	 */
	private void initialiseUsername()
	{
		// The field is filled only when the intent supplied a non-empty name.
		if ((_username != null) && (!StringUtility.isNullOrEmpty(_username.getUserName())))
		{
			_usernameEditView.setText(_username.getUserName());
		}
		_usernameEditView.setEnabled(canEditUserName());

		if (_requestNewAccount)
		{
			_usernameEditView.requestFocus();
		}
	}

	/**
	 * Process the intent, storing values to member variables
	 * 
	 * @param intent
	 *            Intent to get data from
	 */
	private void loadFromIntent(Intent intent)
	{
		// A missing or empty "username" extra marks the request as a new account.
		_username = StringUtility.isNullOrEmpty(intent
				.getStringExtra("username")) ? null : new QualifiedUserName(
				intent.getStringExtra("username"));
		_requestNewAccount = _username == null;
		_confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);

		// A "state" extra resumes at the additional verification step. The password is restored
		// from the intent and the verification screen opens at once. This reads _passwordEditView,
		// so it must run after the views are looked up.
		if (intent.hasExtra("state"))
		{
			_passwordEditView.setText(intent
					.getStringExtra(AccountManager.KEY_PASSWORD));
			_state = intent.getStringExtra("state");
			
			Intent a2faIntent = new Intent(
					this,
					AdditionalVerificationActivity.class);
			startActivityForResult(a2faIntent, ADDITIONAL_VERIFICATION_ACTIVITY_REQUEST_CODE);
		}

		// The log entry records the flags and user name, but not the password.
		EventLog.addLogEntry(LogSeverity.Trace, String.format(
				"Request New = %1$b, Confirm Password = %2$b, User Name = '%3$s'", _requestNewAccount,
				_confirmCredentials, _username));
	}

	/**
	 * Prepare the message for display dependent upon account state
	 */
	private void setMessage()
	{
		if (_requestNewAccount)
		{
			_messageTextView.setText(R.string.activity_authenticator_messageCreate);
		}
		else if (_confirmCredentials)
		{
			_messageTextView.setText(R.string.activity_authenticator_messageConfirm);
		}
		else
		{
			_messageTextView.setText(R.string.activity_authenticator_messageUpdate);
		}
	}

	/**
	 * Change the window title dependent upon account state
	 */
	private void setWindowTitle()
	{
		if (_requestNewAccount)
		{
			setTitle(Html.fromHtml("<font color='#051163'>"
					+ getString(R.string.activity_authenticator_titleCreate) + "</font>"));
		}
		else if (_confirmCredentials)
		{
			setTitle(Html.fromHtml("<font color='#051163'>"
					+ getString(R.string.activity_authenticator_titleConfirm) + "</font>"));
		}
		else
		{
			setTitle(Html.fromHtml("<font color='#051163'>"
					+ getString(R.string.activity_authenticator_titleUpdate) + "</font>"));
		}
	}

	/**
	 * Show the entered password to the user.
	 * 
	 * @param show
	 *            Selection indicating whether or not to show.
	 */
	private void showPassword(boolean show)
	{
		// Keep the current selection while changing the transformation
		int start = _passwordEditView.getSelectionStart();
		int end = _passwordEditView.getSelectionEnd();

		if (show)
		{
			_passwordEditView.setTransformationMethod(null);
		}
		else
		{
			_passwordEditView.setTransformationMethod(new PasswordTransformationMethod());
		}

		_passwordEditView.setSelection(start, end);
	}

	/**
	 * Create a progress dialog for attempting login and show it to the user
	 */
	private void showProgress()
	{
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage(getText(R.string.activity_authenticator_authenticating));
		_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Cancel the asynchronous task if the cancel button is clicked
						if (_authTask != null)
						{
							_authTask.cancel();
						}
					}
				});
		_progressDialog.setIndeterminate(true);
		_progressDialog.setCancelable(true);
		_progressDialog.show();
	}

	/**
	 * Translate some expected error messages from the underlying library to user friendly strings
	 * 
	 * @param message
	 *            The message to translate
	 * @return The user friendly translation if known or the original message if not
	 */
	private String translateErrorMessage(String message)
	{
		// A switch on a null string throws NullPointerException. The only caller passes a
		// non-empty message.
		switch (message)
		{
		case LogonFailureUnknownUserOrBadPassword:
			message = (getString(R.string.activity_authenticator_unknownUserOrBadPassword));
			break;
		default:
			break;
		}

		return message;
	}

	/**
	 * Starts authenticating with the entered user name and password.
	 * 
	 * @param ignored
	 *            Not used
	 */
	public void handleLogin(View ignored)
	{
		// What has been entered?
		String userName = _usernameEditView.getText().toString();
		String password = _passwordEditView.getText().toString();

		// Validate the user name
		if (StringUtility.isNullOrEmpty(userName))
		{
			// An empty user name stops here and no task is started. An empty password is not
			// checked.
			showError(R.string.activity_authenticator_noUserNameError);
		}
		else
		{
			// Save the user name
			_username = new QualifiedUserName(userName);

			// Show progress while waiting for response from the server
			showProgress();

			// A first attempt sends no state and no verification code. The callbacks use the name
			// captured at click time.
			_threadPool.execute(_authTask = new UserLoginTask(this, userName, password, null, null)
			{
				@Override
				public void onCancelled()
				{
					// Handle the cancellation on this thread
					onAuthenticationCancel();
				}

				@Override
				public void onPostExecute(UserLoginResult result)
				{
					onAuthenticationResult(userName, result);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Besides RESULT_OK, result code 2 repeats handleLogin, which reads the fields again and
		// starts a fresh attempt without state. Any other result leaves the screen as it is.
		if (requestCode == ADDITIONAL_VERIFICATION_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK)
			{
				// user pressed OK button
				final String verificationCode = data
						.getStringExtra("VerificationCode");

				// present progress dialog while attempting login
				showProgress();

				// The follow-up attempt resends the field values together with the saved _state
				// and the entered code.
				_threadPool.execute(_authTask = new UserLoginTask(this, _usernameEditView.getText()
						.toString(), _passwordEditView.getText().toString(), _state,
						verificationCode)
				{
					@Override
					public void onCancelled()
					{
						// Handle the cancellation on this thread
						onAuthenticationCancel();
					}

					@Override
					public void onPostExecute(UserLoginResult result)
					{
						onAuthenticationResult(_usernameEditView.getText().toString(), result);
					}
				});
			}
			else if (resultCode == 2)
			{
				// user pressed "send code again"
				handleLogin(null);
			}
		}
		// super is called for every request code, including ours.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For use as an asynchronous task callback handler
	 */
	public void onAuthenticationCancel()
	{
		_authTask = null;
		hideProgress();
	}

	/**
	 * For use as an asynchronous task callback handler
	 * 
	 * @param desiredUserName
	 *            User entered user name
	 * @param result
	 *            Result of authentication
	 */
	public void onAuthenticationResult(String desiredUserName, UserLoginResult result)
	{
		_authTask = null;
		// Outcomes are checked in this order: success, then verification required, then client
		// validation failure, then a generic error.
		if (result.isSuccess())
		{
			if (!_confirmCredentials)
			{
				finishLogin(desiredUserName, result);
			}
			else
			{
				finishConfirmCredentials(result, true);
			}
		}
		else if (result.isAdditionalVerificationRequired())
		{
			// User authentication was successful so now we need to authenticate the MFA code
			// present the A2FA activity
			_state = result.getState();
			// The state is kept so that the attempt made in onActivityResult can send it back.
			Intent intent = new Intent(this, AdditionalVerificationActivity.class);
			startActivityForResult(intent, ADDITIONAL_VERIFICATION_ACTIVITY_REQUEST_CODE);
		}
		else
		{
			/* necessary to check if the error is because app is not managed */
			if (result.isClientValidationFailure())
			{
				// The error screen class comes from the authentication config. The update URL
				// extra is added only when it is non-empty.
				Intent errorIntent = new Intent(this, NewAuthenticator.getInstance()
						.getAuthenticationConfig().getClientManagementErrorActivity());
				errorIntent.putExtra("checkClientFailedMessage",
						result.getClientValidationResult().getMessage());

				if (!StringUtility.isNullOrEmpty(result.getClientValidationResult().getUpdateUrl()))
				{

					errorIntent.putExtra(
							"checkClientFailedUpdateUrl", result
									.getClientValidationResult().getUpdateUrl());
				}

				startActivity(errorIntent);
				hideProgress();
				return;
			}
			// A failed result with no error shows the generic unknown-reason text.
			String authFailureReason = (result.getError() == null ? getString(R.string.auth_failure_reason_unknown)
					: getErrorStringFromThrowable(result.getError()));

			showError(String
					.format(getString(R.string.activity_authenticator_errorAuthenticating),
							authFailureReason));

			hideProgress();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Fetch the framework object
		super.onCreate(savedInstanceState);

		// Load the UI
		setContentView(R.layout.activity_authenticator);

		// Discover the UI structure
		_errorTextView = (TextView) findViewById(R.id.identity_error);
		// These lookups must come before loadFromIntent and the initialise methods, which all use
		// these views.
		_usernameEditView = (EditText) findViewById(R.id.identity_userName);
		_passwordEditView = (EditText) findViewById(R.id.identity_password);
		_messageTextView = (TextView) findViewById(R.id.identity_message);
		_showPasswordCheckbox = (CheckBox) findViewById(R.id.identity_showPassword);

		// Get the passed in intent
		Intent intent = getIntent();

		// This must run before the title, message and field set-up, because they read the flags it
		// sets.
		loadFromIntent(intent);

		setWindowTitle();

		setMessage();

		// Initialise the username field.
		initialiseUsername();

		// Initialise the password field.
		initialisePassword();

		// Initialise the 'Show Password' checkbox field.
		initialiseShowPassword();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Clean up the progress dialog
		if (_progressDialog != null)
		{
			// The dialog is dropped on pause. A later hideProgress then finds the field null and
			// does nothing.
			if (_progressDialog.isShowing())
			{
				_progressDialog.dismiss();
			}
			_progressDialog = null;
		}
	}

	public void onShowPasswordClicked(View view)
	{
		showPassword(_showPasswordCheckbox.isChecked());
	}
}
