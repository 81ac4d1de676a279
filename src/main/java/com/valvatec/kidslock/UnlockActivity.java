/*
 * Compares the typed text with "passwd" in the shared "cc" preferences. A match starts KidsService
 * with the exit extra and closes the screen. A mismatch clears the field and shows a toast.
 * checkProtection is a separate static probe for whether another package is installed.
 */
package com.valvatec.kidslock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privacylock.guest.R;

/**
 * The only way out of kids time: the right password sends KidsService its "exit" extra.
 */
public class UnlockActivity extends AppCompatActivity {

    /**
     * Throws while the protection app com.valvatec.lock is not installed.
     */
    public static void checkProtection(Context context) throws PackageManager.NameNotFoundException {
        // The returned info is ignored; getPackageInfo throwing NameNotFoundException for an
        // absent package is the whole signal.
        context.getPackageManager().getPackageInfo("com.valvatec.lock", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock);
    }

    public void onUnlock(View view) {
        EditText password = (EditText) findViewById(R.id.password);
        // LauncherActivity.onLaunch stores the password in the same file.
        String passwd = getSharedPreferences("cc", Context.MODE_MULTI_PROCESS).getString("passwd", "");
        if (passwd.equals(password.getText().toString())) {
            startService(new Intent(getApplicationContext(), KidsService.class).putExtra("exit", true));
            finish();
        } else {
            // Clearing the field makes the next attempt start from nothing.
            password.setText("");
            Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
        }
    }
}
