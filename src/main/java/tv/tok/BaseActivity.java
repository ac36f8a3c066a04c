package tv.tok;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import tv.tok.permission.PermissionHelper;

public abstract class BaseActivity extends AppCompatActivity {

    public interface ReadyCallback {
        void onReady();
    }

    public static class ListItem {
        final int iconRes;
        final int titleRes;
        final boolean showAsAction;
        final ReadyCallback callback;

        public ListItem(int iconRes, int titleRes, boolean showAsAction, ReadyCallback callback) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.showAsAction = showAsAction;
            this.callback = callback;
        }
    }

    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int layoutId;
    private boolean aborted;
    private Toolbar toolbar;
    private final List<ListItem> actionItems = new ArrayList<>();
    private ReadyCallback readyCallback;
    private ReadyCallback toolbarAction;
    private BusyDialog progressDialog;

    protected BaseActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK's screens only run in the main process after TokTv.onApplicationCreate.
        aborted = !AppConfig.isEnabled() || AppConfig.appContext == null;
        if (aborted) {
            finish();
            return;
        }
        if (layoutId != 0) {
            setContentView(layoutId);
            Toolbar layoutToolbar = findViewById(R.id.toktv_toolbar);
            if (layoutToolbar != null) {
                attachToolbar(layoutToolbar);
            }
        }
    }

    /**
     * True when the screen was started without an initialised SDK and is finishing.
     */
    public boolean redirectIfNeeded() {
        return aborted;
    }

    private void attachToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarAction != null) {
                    toolbarAction.onReady();
                }
            }
        });
    }

    /**
     * Layouts without a toolbar get one above their content the first time a toolbar call needs it.
     */
    private ActionBar requireActionBar() {
        if (toolbar == null) {
            ViewGroup content = findViewById(android.R.id.content);
            Toolbar newToolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toktv_base, content, false);
            FrameLayout body = new FrameLayout(this);
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                body.addView(child);
            }
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(newToolbar);
            column.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            content.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            attachToolbar(newToolbar);
        }
        return getSupportActionBar();
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        requireActionBar().setTitle(title);
    }

    public void setToolbarSubtitle(String subtitle) {
        requireActionBar().setSubtitle(subtitle);
    }

    public void setToolbarAction(ReadyCallback action) {
        requireActionBar();
        toolbarAction = action;
        toolbar.setClickable(action != null);
    }

    public void setToolbarView(View view) {
        ActionBar actionBar = requireActionBar();
        if (view != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
        } else {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setCustomView(null);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    public void setActionItems(List<ListItem> items) {
        requireActionBar();
        actionItems.clear();
        if (items != null) {
            actionItems.addAll(items);
        }
        invalidateOptionsMenu();
    }

    /**
     * Drops the custom view, action items, subtitle and toolbar action; title and home stay.
     */
    public void resetToolbar() {
        setToolbarView(null);
        setActionItems(null);
        setToolbarSubtitle(null);
        setToolbarAction(null);
    }

    public void setHomeEnabled(boolean enabled) {
        requireActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * While set, the callback replaces finishing on the home button and on back.
     */
    public void setReadyCallback(ReadyCallback callback) {
        readyCallback = callback;
    }

    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new BusyDialog(this);
        }
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < actionItems.size(); i++) {
            ListItem item = actionItems.get(i);
            MenuItem menuItem = menu.add(Menu.NONE, i + 1, i, item.titleRes);
            if (item.iconRes != 0) {
                menuItem.setIcon(item.iconRes);
            }
            menuItem.setShowAsAction(item.showAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onCreateOptionsMenu(menu) || !actionItems.isEmpty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (readyCallback != null) {
                readyCallback.onReady();
            } else {
                finish();
            }
            return true;
        }
        int index = item.getItemId() - 1;
        if (index >= 0 && index < actionItems.size()) {
            ReadyCallback callback = actionItems.get(index).callback;
            if (callback != null) {
                callback.onReady();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (readyCallback != null) {
            readyCallback.onReady();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        super.onDestroy();
    }
}
