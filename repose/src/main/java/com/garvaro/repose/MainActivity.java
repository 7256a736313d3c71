package com.garvaro.repose;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's one screen: home with the engine's state, controls and rule groups, or one group's form. */
public final class MainActivity extends AppCompatActivity {
    static final String[] GROUPS = {"device", "timer", "window", "failures", "panic", "remote"};
    /** The last "status" answer, null while the engine is not reachable. */
    JSONObject status;
    boolean busy;
    MaterialButton save;
    ScrollView scroll;
    LinearLayout page;
    SettingsForm form;
    /** The last failure of an engine call, shown on home. */
    String notice;
    final ActivityResultLauncher<String> export = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("application/json"), this::exportTo);

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        page = column();
        page.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(page);
        setContentView(scroll);
        String kept = saved == null ? null : saved.getString("form");
        if (kept != null) {
            try {
                SettingsForm.State state = SettingsForm.State.restore(new JSONObject(kept));
                open(state);
                scroll.post(() -> scroll.scrollTo(0, state.scroll));
            } catch (Exception e) {
                render();
            }
        } else {
            render();
            control(getIntent());
        }
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        control(intent);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (form != null) {
            form.state.scroll = scroll.getScrollY();
            out.putString("form", form.state.saved().toString());
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (form == null) super.onBackPressed();
        else if (!form.dirty()) close();
        else new MaterialAlertDialogBuilder(this).setTitle(R.string.discard_title).setMessage(R.string.discard_message)
                .setPositiveButton(R.string.discard, (dialog, which) -> close())
                .setNegativeButton(R.string.keep_editing, null).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        render();
    }

    /** Asks the engine for its state on Client.IO; the answer (or null) comes back on the UI thread. */
    void refresh() {
        Client.IO.execute(() -> {
            JSONObject answer;
            try {
                answer = Client.call(new JSONObject().put("op", "status"));
            } catch (Exception e) {
                answer = null;
            }
            JSONObject result = answer;
            runOnUiThread(() -> {
                status = result;
                if (result != null) Controls.notification(this, result);
                render();
            });
        });
    }

    void startEngine() {
        busy(true);
        Client.IO.execute(() -> {
            try {
                Client.start();
                runOnUiThread(() -> notice = null);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    notice = message(e.getMessage());
                    if (form != null) form.error(e.getMessage());
                });
            }
            runOnUiThread(() -> busy(false));
            refresh();
        });
    }

    /** Runs an engine control (snooze, resume, skip, acknowledge), then takes a fresh status. */
    void run(String op) {
        busy(true);
        Client.IO.execute(() -> {
            try {
                JSONObject request = new JSONObject().put("op", op);
                if (op.equals("snooze")) {
                    JSONObject current = Client.call(new JSONObject().put("op", "status"));
                    request.put("minutes", current.getJSONObject("config").getInt("snooze_minutes"));
                }
                Client.call(request);
                runOnUiThread(() -> notice = null);
            } catch (Exception e) {
                runOnUiThread(() -> notice = message(e.getMessage()));
            }
            runOnUiThread(() -> busy(false));
            refresh();
        });
    }

    /** The "control" extra of the notification's actions and the tile: snooze at once, the rest after confirming. */
    void control(Intent intent) {
        String op = intent == null ? null : intent.getStringExtra("control");
        if (op == null) return;
        intent.removeExtra("control");
        switch (op) {
            case "snooze" -> run(op);
            case "resume" -> confirm(R.string.resume, R.string.resume_confirmation, op);
            case "skip" -> confirm(R.string.skip, R.string.skip_confirmation, op);
            case "acknowledge" -> confirm(R.string.acknowledge, R.string.acknowledge_confirmation, op);
            default -> {}
        }
    }

    void confirm(int title, int question, String op) {
        new MaterialAlertDialogBuilder(this).setTitle(title).setMessage(question)
                .setPositiveButton(title, (dialog, which) -> run(op))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    void save() {
        JSONObject config;
        try {
            config = form.configuration();
        } catch (SettingsForm.Invalid e) {
            form.fieldError(e.key, e.getMessage());
            return;
        } catch (Exception e) {
            form.error(e.getMessage());
            return;
        }
        busy(true);
        SettingsForm saving = form;
        Client.IO.execute(() -> {
            try {
                Client.call(new JSONObject().put("op", "configure").put("config", config));
                runOnUiThread(() -> {
                    busy(false);
                    Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                    if (form == saving) close();
                });
                refresh();
            } catch (Exception e) {
                runOnUiThread(() -> {
                    busy(false);
                    if (form == saving) saving.error(e.getMessage());
                });
            }
        });
    }

    void busy(boolean value) {
        busy = value;
        if (form != null) form.busy(value);
        else render();
    }

    void open(String group) {
        JSONObject config;
        try {
            config = status != null ? status.getJSONObject("config") : new Settings(new JSONObject()).json();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        open(new SettingsForm.State(group, config));
    }

    void open(SettingsForm.State state) {
        page.removeAllViews();
        TextView title = label(text("group_" + state.group));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        page.addView(title);
        form = new SettingsForm(this, state);
        form.build(page);
        save = button(page, R.string.save_changes, true, this::save);
        form.update();
        scroll.scrollTo(0, 0);
    }

    void close() {
        form = null;
        save = null;
        render();
        scroll.scrollTo(0, 0);
    }

    /** Rebuilds home; with a form open only its engine-dependent parts are updated. */
    void render() {
        if (form != null) {
            form.update();
            return;
        }
        page.removeAllViews();
        TextView title = label(getString(R.string.app_name));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        page.addView(title);
        header(R.string.status_and_access);
        if (status != null) page.addView(label(Controls.summary(this, status)));
        page.addView(label(getString(status != null ? R.string.engine_active : R.string.engine_offline)));
        if (status == null) button(page, R.string.start_engine, true, this::startEngine).setEnabled(!busy);
        if (notice != null) page.addView(label(notice));
        JSONObject hooks = status == null || status.optJSONObject("hooks") == null ? new JSONObject() : status.optJSONObject("hooks");
        for (String key : Wire.CAPABILITIES) {
            page.addView(label(text("capability_" + key) + ": " + getString(hooks.optBoolean(key) ? R.string.available : R.string.unavailable)));
        }
        String receiver = createDeviceProtectedStorageContext().getSharedPreferences("receiver_status", Context.MODE_PRIVATE).getString("error", null);
        if (receiver != null) page.addView(label(getString(R.string.error_generic) + " (" + receiver + ")"));
        boolean notifications = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        page.addView(label(getString(R.string.notifications) + ": " + getString(notifications ? R.string.allowed : R.string.not_allowed)));
        if (!notifications) button(page, R.string.notifications, false, () -> requestPermission(Manifest.permission.POST_NOTIFICATIONS));
        if (status != null) {
            header(R.string.controls);
            JSONObject config = status.optJSONObject("config");
            boolean idle = status.optString("action", "idle").equals("idle");
            if (idle && Controls.timers(config)) {
                if (status.optBoolean("snoozed") || status.optBoolean("skipped")) {
                    button(page, R.string.resume, false, () -> confirm(R.string.resume, R.string.resume_confirmation, "resume")).setEnabled(!busy);
                } else {
                    button(page, R.string.snooze, false, () -> run("snooze")).setEnabled(!busy);
                }
                if (config.optBoolean("window_enabled") && !status.optBoolean("skipped")) {
                    button(page, R.string.skip, false, () -> confirm(R.string.skip, R.string.skip_confirmation, "skip")).setEnabled(!busy);
                }
            }
            if (!idle) button(page, R.string.acknowledge, false, () -> confirm(R.string.acknowledge, R.string.acknowledge_confirmation, "acknowledge")).setEnabled(!busy);
        }
        header(R.string.security_triggers);
        for (String group : GROUPS) new Row(page, text("group_" + group), "", () -> open(group));
        if (status != null) {
            JSONArray log = status.optJSONArray("log");
            for (int index = log == null ? -1 : log.length() - 1; index >= 0; index--) page.addView(label(log.optString(index)));
        }
        button(page, R.string.export_diagnostics, false, () -> export.launch("repose-diagnostics.json")).setEnabled(status != null && !busy);
        button(page, R.string.refresh, false, this::refresh);
    }

    /** Writes the engine's "diagnostics" answer as JSON to the document the user picked. */
    void exportTo(Uri target) {
        if (target == null) return;
        Client.IO.execute(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(target)) {
                JSONObject diagnostics = Client.call(new JSONObject().put("op", "diagnostics"));
                output.write(diagnostics.toString(2).getBytes(StandardCharsets.UTF_8));
                runOnUiThread(() -> Toast.makeText(this, R.string.exported, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, message(e.getMessage()), Toast.LENGTH_LONG).show());
            }
        });
    }

    void admin() {
        startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, Admin.class))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_description)));
    }

    void requestPermission(String permission) {
        requestPermissions(new String[]{permission}, 1);
    }

    /** error_<code> where R has it, else error_generic. */
    String message(String code) {
        int id = code == null || !code.matches("[a-z0-9_]+") ? 0 : getResources().getIdentifier("error_" + code, "string", getPackageName());
        return getString(id == 0 ? R.string.error_generic : id);
    }

    /** The name of that user in the last status's "users", else missing_user. */
    String identityName(String identity) {
        JSONArray users = status == null ? null : status.optJSONArray("users");
        for (int index = 0; users != null && index < users.length(); index++) {
            JSONObject user = users.optJSONObject(index);
            if (user != null && user.optString("identity").equals(identity)) return getString(R.string.user_label, user.optString("name"), identity);
        }
        return getString(R.string.missing_user, identity);
    }

    String text(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    Locale locale() {
        return getResources().getConfiguration().getLocales().get(0);
    }

    /** "HH:mm" shown in the user's 12- or 24-hour format. */
    String time(String value) {
        String pattern = DateFormat.getBestDateTimePattern(locale(), DateFormat.is24HourFormat(this) ? "Hm" : "hm");
        return LocalTime.parse(value).format(DateTimeFormatter.ofPattern(pattern, locale()));
    }

    String number(int value) {
        return NumberFormat.getIntegerInstance(locale()).format(value);
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView label(String value) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setPadding(0, dp(4), 0, dp(4));
        return label;
    }

    void header(int title) {
        TextView header = label(getString(title));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setPadding(0, dp(16), 0, dp(4));
        page.addView(header);
    }

    /** A filled button for the main action of a page, an outlined one otherwise, added to the group. */
    MaterialButton button(ViewGroup group, int text, boolean filled, Runnable action) {
        MaterialButton button = filled ? new MaterialButton(this)
                : new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        group.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** A text field in a block of its own, added to the group; returns its TextInputEditText. */
    TextInputEditText input(ViewGroup group, String label, String value, int inputType) {
        LinearLayout block = column();
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(label);
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setInputType(inputType);
        input.setText(value);
        layout.addView(input);
        block.addView(layout);
        group.addView(block, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /** A label and its value with a chevron; a click runs the action. */
    final class Row extends LinearLayout {
        final TextView value;
        final TextView error;

        Row(ViewGroup parent, String label, String value, Runnable action) {
            super(MainActivity.this);
            setOrientation(VERTICAL);
            setMinimumHeight(dp(56));
            setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout texts = column();
            texts.addView(label(label));
            this.value = label(value);
            texts.addView(this.value);
            value(value);
            line.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView chevron = new ImageView(getContext());
            chevron.setImageResource(R.drawable.ic_chevron);
            line.addView(chevron);
            addView(line);
            error = label("");
            error.setTextColor(MaterialColors.getColor(error, androidx.appcompat.R.attr.colorError));
            error.setVisibility(GONE);
            addView(error);
            setClickable(true);
            setOnClickListener(view -> action.run());
            parent.addView(this, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void value(String text) {
            value.setText(text);
            value.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        }
    }
}
