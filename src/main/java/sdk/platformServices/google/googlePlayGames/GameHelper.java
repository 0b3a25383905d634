package sdk.platformServices.google.googlePlayGames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in to the games services. Owns the games API client, connects it on start unless the
 * player signed out, and tells the listener when a sign-in succeeds or fails.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Request code of a sign-in resolution coming back to the activity.
     */
    public static final int RC_RESOLVE = 9001;

    private final Activity mActivity;
    private GameHelperListener mListener;
    private GoogleApiClient mGoogleApiClient;
    private boolean mConnectOnStart = true;

    /**
     * clientsToUse: the games client (1) is the only one there is.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mGoogleApiClient = new GoogleApiClient(mActivity, this);
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart) {
            mGoogleApiClient.connect();
        }
    }

    public void beginUserInitiatedSignIn() {
        mConnectOnStart = true;
        if (!isSignedIn()) {
            mGoogleApiClient.connect();
        }
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public boolean isConnecting() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnecting();
    }

    public void disconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Signs out; the next start stays signed out until a sign-in is asked for.
     */
    public void signOut() {
        mConnectOnStart = false;
        disconnect();
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /**
     * A resolution that comes back OK connects again; any other answer fails the sign-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        } else {
            mConnectOnStart = false;
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mListener.onSignInSucceeded();
    }
}
