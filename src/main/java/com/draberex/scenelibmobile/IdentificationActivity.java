/*
 * Login screen for the currently selected library. onCreate loads that library's info from the
 * file InitData manages, builds the views with reader login disabled and visitor login hidden,
 * starts the resource URL download, and refills the id and password from id.json. When the handler
 * receives PARSE_RESOURCE_URL_FILE_COMPLETE, setUI enables reader login, shows visitor login if
 * guests are allowed, and lays out link cells. A reader login is checked by IdAndPasswordChecker,
 * and its ID_AND_PASSWORD_CHECK_COMPLETE leads to saving id.json and starting AppActivity.
 */
package com.draberex.scenelibmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

public class IdentificationActivity extends Activity implements View.OnClickListener{
    /**
     * Starts true, so the first click on the show-password box unmasks the field; every click
     * flips it.
     */
    private boolean hiddenPassword = true;
    private EditText et_password;
    private EditText et_id;
    private Button btn_titleBack;
    private Button btn_readerLogin;
    private Button btn_visiterLogin;
    private ViewGroup mMoreLayout;
    private CheckBox cb_savePassword;
    private CheckBox cb_showPassword;
    private static final int ERROR_MSG_SHOW_DURATION = Toast.LENGTH_LONG; //time the error message shows on the screen
    public static final int DOWNLOAD_RESOURCE_URL_FILE_ERROR = 1;
    public static final int PARSE_RESOURCE_URL_FILE_FAILED = 2;
    public static final int PARSE_RESOURCE_URL_FILE_COMPLETE = 3;
    /**
     * Sent back by the checker on success. DOWNLOAD_RESOURCE_URL_FILE_ERROR and
     * PARSE_RESOURCE_URL_FILE_FAILED fall to the default branch of mHandler and change nothing.
     */
    public static final int ID_AND_PASSWORD_CHECK_COMPLETE = 4;


    private ResourceUrlInfoManager mResourceUrlInfoManager;

    private LibInfo mLibInfo;

    /**
     * Created on the main thread with the activity and handed to both ResourceUrlInfoManager and
     * IdAndPasswordChecker; only the two codes below change the screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PARSE_RESOURCE_URL_FILE_COMPLETE: {
                    setUI();
                }
                break;
            case ID_AND_PASSWORD_CHECK_COMPLETE:
                readerLogin();
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);
        // mLibInfo must be parsed before initViews, which puts the library name in the title; the
        // read returns an empty string if the file cannot be read.
        String jsonString = InitData.getInstance().readCurrLibInfoFromFile();
        mLibInfo = LibInfo.fromJson(jsonString);
        initViews();
        initEvents();
        downloadResourceUrlFile();
        // Ensures the libinfo directory exists before fillIdAndPassword reads id.json there and
        // before any later write to it.
        setSavePath();
        fillIdAndPassword();
    }

    private void downloadResourceUrlFile() {
        mResourceUrlInfoManager = new ResourceUrlInfoManager(IdentificationActivity.this, mLibInfo, mHandler);
        mResourceUrlInfoManager.download();
    }

    private void initViews() {
        btn_titleBack = (Button) findViewById(R.id.btn_titleBack);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(mLibInfo.getLibName());
        btn_readerLogin = (Button) findViewById(R.id.btn_readerLogin);
        // Stays disabled until setUI handles PARSE_RESOURCE_URL_FILE_COMPLETE.
        setReaderLoginBtnEnabled(false);
        btn_visiterLogin = (Button) findViewById(R.id.btn_visiterLogin);
        setVisiterLoginBtnVisible(false);
        mMoreLayout = (ViewGroup) findViewById(R.id.layout_more);
        et_id = (EditText) findViewById(R.id.et_trueName);
        et_password = (EditText) findViewById(R.id.et_identificationNumber);
        cb_savePassword = (CheckBox) findViewById(R.id.cb_savePassword);
        cb_showPassword = (CheckBox) findViewById(R.id.cb_showPassword);
        cb_showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPasswordOrNot();
            }
        });
    }

    /**
     * Returns the whole of id.json, or "" if the file is missing or unreadable, which
     * fillIdAndPassword treats as no saved login.
     */
    private String readIdInfoFromFile() {
        try {
            File file = new File(getIdInfoFileFullPath());
            FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];
            int readed = 0;
            while((readed = br.read(buf,0, 1024)) > 0){
                builder.append(buf, 0, readed) ;
            }
            br.close();
            return builder.toString();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Focus example: a saved password "p" with an empty id fills the password, focuses the login
     * button, and then moves focus to the id field, because the later request wins. A saved id
     * with no saved password leaves focus on the password field.
     */
    private void fillIdAndPassword() {
        String jsonString = readIdInfoFromFile();
        if(!jsonString.isEmpty()) {
            IdInfo idInfo = IdInfo.fromJson(jsonString);
            String pw = idInfo.getPw();
            boolean isPasswordSaved = idInfo.isPasswordSaved();
            if(isPasswordSaved && !pw.isEmpty()) {
                setPw(pw);
                btn_readerLogin.requestFocus();
            }else {
                et_password.requestFocus();
            }
            String id = idInfo.getId();
            if(id.isEmpty()) {
                et_id.requestFocus();
            }else {
                setId(id);
            }
            setPasswordSaved(isPasswordSaved);
        }
    }

    private void initEvents() {
        btn_titleBack.setOnClickListener(this);
        btn_readerLogin.setOnClickListener(this);
        btn_visiterLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_titleBack:
                // The school selection screen is started before finish closes this one.
                goBack();
                finish();
                break;
            case R.id.btn_readerLogin:
                onBtnReaderLogin();
                break;
            case R.id.btn_visiterLogin:
                onBtnVisiterLogin();
                break;
            case R.id.layout_more:
                // Link cells built in fillViews all share the id layout_more and carry their
                // UrlInfo as the tag. The title and URL are passed to WebViewActivity through the
                // InitData singleton, not through intent extras.
                UrlInfo info = (UrlInfo)v.getTag();
                if(info != null) {
                    InitData.getInstance().setStatTitle(info.getTitle());
                    InitData.getInstance().setStatUrl(info.getUrl());
                    Intent i = new Intent(IdentificationActivity.this, WebViewActivity.class);
                    startActivity(i);
                }
                break;
        }
    }

    private String getId() {
        return et_id.getText().toString();
    }

    private void setId(String id) {
        et_id.setText(id);
    }

    private String getPw() {
        return et_password.getText().toString();
    }

    private void setPw(String pw) {
        et_password.setText(pw);
    }

    private boolean isPasswordSaved() {
        return cb_savePassword.isChecked();
    }

    private void setPasswordSaved(boolean passwordSaved) {
        cb_savePassword.setChecked(passwordSaved);
    }

    private void showMsg(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setDuration(ERROR_MSG_SHOW_DURATION);
        toast.show();
    }

    /**
     * Both fields must be non-empty, and the id is checked first, so with both empty only the id
     * message appears. The checker then runs asynchronously and this method returns at once.
     */
    private void onBtnReaderLogin() {
        String id = getId();
        if(null==id || id.isEmpty()) {
            showMsg(getString(R.string.id_text) + getString(R.string.cannot_be_empty));
        } else {
            String password = getPw();
            if(null==password || password.isEmpty()) {
                showMsg(getString(R.string.password_text) + getString(R.string.cannot_be_empty));
            } else {
                IdAndPasswordChecker checker = new IdAndPasswordChecker(this, mHandler, mLibInfo, mResourceUrlInfoManager, id, password);
                checker.Check();
            }
        }
    }

    /**
     * Stores a blank id and password with the visitor flag set, replacing any saved reader login.
     */
    private void onBtnVisiterLogin() {
        writeIdAndPassword2File("", "", false, true);
        login();
    }

    /**
     * Reached only after a successful check. The password is stored only when the save box is
     * checked; otherwise an empty password is stored with the flag off.
     */
    private void readerLogin() {
        String id = getId();
        String pw = getPw();
        boolean isPasswordSaved = isPasswordSaved();
        writeIdAndPassword2File(id, isPasswordSaved ? pw : "", isPasswordSaved, false);
        login();
    }

    private void login() {
        startActivity(new Intent(IdentificationActivity.this, AppActivity.class));
        // Removes this screen from the back stack once AppActivity is started.
        finish();
    }

    private void setSavePath()
    {
        String savePath = getSavePath();
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private String getSavePath()
    {
        return CommonInfo.getInstance().getLibInfoSavePath();
    }

    private String getIdInfoFileFullPath() {
        return getSavePath() + "/id.json";
    }

    /**
     * Overwrites id.json with the pretty-printed JSON of a new IdInfo. It returns false on any
     * exception instead of throwing, and the two callers here ignore the result.
     */
    public boolean writeIdAndPassword2File(String id, String pw, boolean isPasswordSaved, boolean isVisitor) {
        try {
            String path = getIdInfoFileFullPath();
            File file = new File(path);
            FileOutputStream of = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(of);
            IdInfo  idInfo = new IdInfo(id, pw, isPasswordSaved, isVisitor);
            String info = idInfo.toJsonStringWithGson();
            bos.write(info.getBytes());
            bos.close();
            return true;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return false;
    }

    private void setReaderLoginBtnEnabled(boolean enabled) {
        btn_readerLogin.setEnabled(enabled);
    }

    private void setVisiterLoginBtnVisible(boolean visible) {
        if(visible) {
            btn_visiterLogin.setVisibility(View.VISIBLE);
        } else {
            btn_visiterLogin.setVisibility(View.GONE);
        }
    }

    private void setUI() {
        if(null != mResourceUrlInfoManager) {
            setVisiterLoginBtnVisible(mResourceUrlInfoManager.canGuestLogin());
        }
        setReaderLoginBtnEnabled(true);
        ArrayList<UrlInfo> urllist = mResourceUrlInfoManager.getUrlList();
        // Integer division yields only full rows of three: 7 links give 2 rows showing indices 0
        // to 5, and fewer than 3 links give no rows.
        fillViews(mMoreLayout, urllist, 0, urllist.size()/3);
    }

    private void goBack() {
        Intent intent = new Intent(this, SelectSchoolActivity.class);
        String pkgName = getPackageName();
        intent.putExtra(pkgName + ".AutoGotoIdentificationActivity", false);
        startActivity(intent);
    }

    private void showPasswordOrNot()
    {
        // HideReturnsTransformationMethod shows the text in plain form;
        // PasswordTransformationMethod masks it again.
        if(hiddenPassword)
        {
            et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else
        {
            et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        hiddenPassword = !hiddenPassword;
    }

    /**
     * Builds rows i from start to end-1, each holding entries 3i, 3i+1 and 3i+2. A horizontal rule
     * goes above the first row and below every row, and nothing is added when end is 0.
     */
    private void fillViews(ViewGroup layout, ArrayList<UrlInfo> categories, int start, int end) {
        if(0 != end) {
            View.inflate(this, R.layout.layout_line_horizonal, layout);
            for (int i = start; i < end; i++)
            {
                int firstIndex = i * 3;
                int secondIndex = i * 3 + 1;
                int thirdIndex = i * 3 + 2;
                String firstCategory = categories.get(firstIndex).getTitle();
                String secondCategory = categories.get(secondIndex).getTitle();
                String thirdCategory = categories.get(thirdIndex).getTitle();
                // LinearLayout defaults to horizontal orientation, so the seven inflated views sit
                // side by side: separator, cell, separator, cell, separator, cell, separator.
                LinearLayout linearLayout = new LinearLayout(this);
                View.inflate(this, R.layout.layout_line_vertical, linearLayout);
                View.inflate(this, R.layout.layout_department, linearLayout);
                View.inflate(this, R.layout.layout_line_vertical, linearLayout);
                View.inflate(this, R.layout.layout_department, linearLayout);
                View.inflate(this, R.layout.layout_line_vertical, linearLayout);
                View.inflate(this, R.layout.layout_department, linearLayout);
                View.inflate(this, R.layout.layout_line_vertical, linearLayout);
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(linearLayout, layoutParams);
                View.inflate(this, R.layout.layout_line_horizonal, layout);
                // Child indices 1, 3 and 5 are the three cells, which holds only while each
                // inflate above adds exactly one child.
                View layout_more = linearLayout.getChildAt(1);
                layout_more.setTag(categories.get(firstIndex));
                // Giving every cell the id layout_more is what routes its clicks to the
                // layout_more branch of onClick.
                layout_more.setId(R.id.layout_more);
                layout_more.setOnClickListener(this);
                TextView firstLayoutLabel = (TextView) layout_more.findViewById(R.id.text_title);
                firstLayoutLabel.setText(firstCategory);
                layout_more = linearLayout.getChildAt(3);
                layout_more.setTag(categories.get(secondIndex));
                layout_more.setId(R.id.layout_more);
                layout_more.setOnClickListener(this);
                TextView secondLayoutLabel = (TextView) layout_more.findViewById(R.id.text_title);
                secondLayoutLabel.setText(secondCategory);
                layout_more = linearLayout.getChildAt(5);
                layout_more.setTag(categories.get(thirdIndex));
                layout_more.setId(R.id.layout_more);
                layout_more.setOnClickListener(this);
                TextView thirdLayoutLabel = (TextView) layout_more.findViewById(R.id.text_title);
                thirdLayoutLabel.setText(thirdCategory);
            }
        }
    }
}
