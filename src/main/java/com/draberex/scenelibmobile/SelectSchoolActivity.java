/*
 * Shows the list of libraries read by LibInfoParser and stores the one the reader taps as the
 * current library before moving on to IdentificationActivity. LibInfoParser reports back through
 * mHandler with one of the three message codes below; only the load-complete code fills the list,
 * and the other two show a long toast. When a current library is already stored and the launching
 * intent does not turn off the jump, the activity skips the list and goes straight on.
 */
package com.draberex.scenelibmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class SelectSchoolActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final int ERROR_MSG_SHOW_DURATION = Toast.LENGTH_LONG; //time the error message shows on the screen
    /* LibInfoParser 的消息 */
    public static final int LIB_INFO_FILE_NOT_FOUND = 1;
    public static final int LIB_INFO_PARSE_FAILED = 2;
    public static final int LIB_INFO_LOAD_COMPLETE = 3;

    private ListView lv_school;
    private LibInfoParser mLibInfoParser;

    /**
     * Created on the main thread, so it handles messages there and can set the list's adapter from
     * the parser's results.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LIB_INFO_LOAD_COMPLETE:
                    lv_school.setAdapter(new ArrayAdapter<LibInfo>(SelectSchoolActivity.this,
                            android.R.layout.simple_list_item_1, mLibInfoParser.getLibList()));
                    break;
                case LIB_INFO_FILE_NOT_FOUND:
                    showErrorMsg(R.string.file_not_found);
                    break;
                case LIB_INFO_PARSE_FAILED:
                    showErrorMsg(R.string.download_lib_info_failed);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 选过图书馆则直接进入身份验证
        boolean autoGoto = getIntent().getBooleanExtra(getPackageName() + ".AutoGotoIdentificationActivity", true);
        if (autoGoto && !InitData.getInstance().readCurrLibInfoFromFile().isEmpty()) {
            gotoIdentification();
            return;
        }

        setContentView(R.layout.activity_select_school);
        lv_school = (ListView) findViewById(R.id.lv_school);
        lv_school.setOnItemClickListener(this);

        mLibInfoParser = new LibInfoParser();
        mLibInfoParser.load(mHandler, InitData.getInstance().getLibInfoFileFullPath());
    }

    private void showErrorMsg(int msgResId) {
        Toast toast = Toast.makeText(this, msgResId, Toast.LENGTH_LONG);
        toast.setDuration(ERROR_MSG_SHOW_DURATION);
        toast.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LibInfo libInfo = (LibInfo) parent.getItemAtPosition(position);
        // The choice is written before leaving so that the next start can jump straight to
        // identification.
        InitData.getInstance().writeCurrLibInfo2File(libInfo.toJsonStringWithGson());
        gotoIdentification();
    }

    private void gotoIdentification() {
        startActivity(new Intent(SelectSchoolActivity.this, IdentificationActivity.class));
        // Finishing takes the list off the back stack, so back from identification does not return
        // to it.
        finish();
    }
}
