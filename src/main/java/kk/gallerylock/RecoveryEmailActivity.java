/*
 * Collects a recovery email address, offers the device's email-shaped account names as ready
 * picks, and saves the chosen address to preferences under "recovery_mail". The mode depends on
 * whether the launching intent carries a "coming_from" extra. From settings, the screen shows the
 * toolbar, prefills the saved address and returns when the user saves. Otherwise it runs as a
 * setup step: it hides the toolbar, shows the password-set indicator, swallows back, and on save
 * opens the calculator screen with the stored password. Below Oreo the account list may wait for
 * the GET_ACCOUNTS permission result, and onRequestPermissionsResult then fills it.
 */
package kk.gallerylock;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.calculator2.Utils;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

import kk.calc.CalculatorLollipop;
import kk.calc.CalculatorPrevious;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.FontUtils;
import kk.commonutils.ThemeUtils;

public class RecoveryEmailActivity extends BaseActivity{

    private EditText emailEdit;
    private LinearLayout passwordIndicatorLayout;
    private TextView nextButton;
    private TextView messageText,titleText1,titleText2;
    private ListView emailListView;
    /**
     * Set in onCreate from the presence of the "coming_from" extra. It decides whether back works
     * and what the next button does after saving.
     */
    private boolean comingFromSettings;
    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Returns true only when it has just asked for GET_ACCOUNTS on Marshmallow or later because
     * the permission was not granted, and the caller then skips filling the list. Below
     * Marshmallow, or when the permission is already granted, it returns false without asking. The
     * request code 2909 must match the case handled in onRequestPermissionsResult.
     */
    private boolean requestAccountsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                        2909);
                return true;
            }
        }
        return false;
    }

    /**
     * The emails list is held final so the click handler indexes the same list the adapter shows.
     * Tapping a row copies that address into the edit field, where the user can still change it
     * before pressing next.
     */
    private void populateEmailList(){
        final ArrayList<String> emails= getAccountEmails();
        ArrayAdapter<String> emailAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,emails){
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);
                return view;
            }
        };
        emailListView.setAdapter(emailAdapter);
        emailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                emailEdit.setText(emails.get(position));
            }
        });
    }
    /**
     * Passes null as the account type, which AccountManager treats as every type. It keeps only
     * names that match the platform email pattern, in the order returned: an account named like an
     * address is kept, while a plain user name is dropped. The list is empty when nothing matches.
     */
    private ArrayList<String> getAccountEmails(){
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager=AccountManager.get(RecoveryEmailActivity.this);
        Account[] accounts = accountManager.getAccountsByType(null);
        ArrayList<String> list=new ArrayList<>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                list.add(account.name);
            }
        }
        return list;
    }
    /**
     * Reads the first column of the first row of logininfo. If the table has no rows, or the query
     * throws (which is logged), the initial value is returned unchanged.
     */
    private String getStoredPassword() {
        String password="";
        DatabaseHelper helper=new DatabaseHelper(this);
        SQLiteDatabase db=helper.dbHelper.getReadableDatabase();
        try {

            Cursor cursor = db.rawQuery("select * from logininfo", null);
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                password = cursor.getString(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }
        return password;
    }

    /**
     * Back only works when the screen was opened from settings. During setup the press is ignored,
     * so the user has to save a valid address to move on.
     */
    @Override
    public void onBackPressed() {
        if(comingFromSettings){
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this,preferences);
        setContentView(R.layout.recovery_email_activity);
        toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        emailEdit=findViewById(R.id.email_edittext);
        emailListView=findViewById(R.id.mailids_listview);
        messageText=findViewById(R.id.msgTxt);
        titleText1=findViewById(R.id.titleTxt1);
        titleText2=findViewById(R.id.titleTxt2);
        messageText.setTypeface(FontUtils.getTypeface());
        titleText1.setTypeface(FontUtils.getTypeface());
        titleText2.setTypeface(FontUtils.getTypeface());
        passwordIndicatorLayout=findViewById(R.id.password_set_indicate_layout);
        nextButton=findViewById(R.id.bottom_next_button);
        // Only the presence of the extra matters here; its value is never read.
        if(getIntent().hasExtra("coming_from")){
            comingFromSettings=true;
            titleView = (TextView) findViewById(R.id.topbar_title);
            titleView.setTypeface(FontUtils.getTypeface());
            ActionBar actionBar = getSupportActionBar();
            configureActionBar(actionBar);
            titleView.setText(getString(R.string.recovery_email));
            // Prefills the field with the previously saved address, or leaves it blank when none
            // is stored.
            emailEdit.setText(preferences.getString("recovery_mail",""));
            passwordIndicatorLayout.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
        }else{
            comingFromSettings=false;
            ActionBar actionBar=getSupportActionBar();
            // In setup mode the action bar title is blanked and the toolbar is hidden.
            actionBar.setTitle("");
            passwordIndicatorLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text gets a prompt toast, and text that fails the email pattern gets the
                // invalid_email toast. Only a matching address is saved, and commit() writes it
                // synchronously before the screen moves on.
                if(!TextUtils.isEmpty(emailEdit.getText())){
                    if(Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()){
                        preferences.edit().putString("recovery_mail",emailEdit.getText().toString()).commit();
                        if(comingFromSettings) {
                            // Goes back through onBackPressed, which lets the press through
                            // because comingFromSettings is true in this branch.
                            onBackPressed();
                        }else{
                            Intent intent;
                            // Utils.hasLollipop chooses which calculator activity to open. The
                            // stored password travels as the "password" extra, and finish()
                            // removes this screen so back cannot return to it.
                            if (Utils.hasLollipop()) {
                                intent = new Intent(RecoveryEmailActivity.this, CalculatorLollipop.class);
                            } else {
                                intent = new Intent(RecoveryEmailActivity.this, CalculatorPrevious.class);
                            }
                            intent.putExtra("password", getStoredPassword());
                            startActivity(intent);
                            finish();
                        }

                    }else{
                        Toast.makeText(RecoveryEmailActivity.this,getString(R.string.invalid_email), Toast.LENGTH_LONG).show();

                    }
                }else{
                    Toast.makeText(RecoveryEmailActivity.this,"Please enter your email id", Toast.LENGTH_LONG).show();

                }
            }
        });
        // From Oreo on, the list is filled directly without a permission request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // The list is filled once the permission result arrives
            if (requestAccountsPermission()) {
                return;
            }
        }

        populateEmailList();
    }

    /**
     * The home arrow goes through onBackPressed, so it follows the same mode rule as the back key.
     * Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId==android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Only request code 2909 is handled. On grant the list is filled. On denial, or an empty
     * result array from an interrupted request, the list stays empty and the user types the
     * address by hand.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2909:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    populateEmailList();
                } else {
                    Logger.i("Permission Denied");
                    return;
                }
        }
    }
}
