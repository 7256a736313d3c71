/*
 * Builds and drives an editable form for one settings group, keeping edits in a JSON draft
 * separate from the original values and checking the draft before it is returned as a
 * configuration. build creates a view for each of the group's fields in Settings.FIELDS and
 * registers it in the fields, blocks and inputs maps. It wires listeners that write to the draft
 * through put and then call update, which refreshes labels, visibility and the requirement
 * notices. State holds the draft, the original, the secrets marked for removal and those needing
 * re-entry, and can be saved and restored without secret values. configuration validates the draft
 * and throws Invalid carrying the offending key, which fieldError uses to show the message and
 * scroll to it; error maps a result code to a field the same way. build must run first, and update
 * and busy return early until it has.
 */
package com.garvaro.repose;

import android.Manifest;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SettingsForm {
    /**
     * Keys handled as secrets: they are stripped when State is saved, get dedicated password or
     * multi-line inputs in the panic and remote groups, and are sent as empty strings when marked
     * cleared.
     */
    static final List<String> SECRETS = Arrays.asList("panic_secret", "remote_secret", "public_key", "inbox_token");
    final MainActivity activity;
    final State state;
    LinearLayout container;
    TextView error;
    Button keepSaved;
    LinearLayout requirements;
    TextView dayError;
    TextView scheduleNote;
    /**
     * fields maps each key to its main control, which is a switch, chip group, row or text input.
     * blocks maps each key to the view that update shows or hides, and keeps the insertion order
     * of build.
     */
    final Map<String, View> fields = new LinkedHashMap<>();
    final Map<String, View> blocks = new LinkedHashMap<>();
    /**
     * inputs holds the TextInputLayout of each text or secret key and is used for error and helper
     * text; clearButtons only has entries for secrets the original reports as saved.
     */
    final Map<String, TextInputLayout> inputs = new HashMap<>();
    final Map<String, Button> clearButtons = new HashMap<>();

    /**
     * Validation failure tied to a field key; an empty key matches no field, so fieldError shows
     * the message in the top banner.
     */
    static final class Invalid extends Exception {
        final String key;

        Invalid(String key, String message) {
            super(message);
            this.key = key;
        }
    }

    /**
     * group selects which Settings.FIELDS entries are shown; original keeps the starting values
     * and draft the edits; cleared lists secret keys to remove; reenter lists secret keys typed
     * before a restore that must be typed again; scroll is carried through save and restore.
     */
    static final class State {
        final String group;
        final JSONObject original;
        final JSONObject draft;
        final Set<String> cleared = new HashSet<>();
        final Set<String> reenter = new HashSet<>();
        int scroll;

        State(String group, JSONObject settings) {
            this.group = group;
            // Both are separate deep copies, so edits to draft never change original or the
            // caller's object.
            this.original = copy(settings);
            this.draft = copy(settings);
        }

        // Secrets are never persisted; any typed secret must be entered again after restore.
        JSONObject saved() {
            // Works on a copy so that removing the secrets below leaves the live draft intact.
            JSONObject safe = copy(draft);
            // Starts from the keys already pending, so saving twice before re-entry keeps them.
            Set<String> pending = new HashSet<>(reenter);
            for (String key : SECRETS) {
                String value = safe.optString(key);
                // A secret becomes pending only when something was typed and it is not marked for
                // removal; e.g., a typed remote_secret "abc" with cleared empty adds remote_secret
                // to reenter, while a cleared secret is dropped without being added.
                if (!value.isEmpty() && !cleared.contains(key)) {
                    pending.add(key);
                }
                // Each secret key is removed, whether typed or empty.
                safe.remove(key);
            }
            try {
                return new JSONObject()
                        .put("group", group)
                        .put("original", original)
                        .put("draft", safe)
                        .put("cleared", new JSONArray(cleared))
                        .put("reenter", new JSONArray(pending))
                        .put("scroll", scroll);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * The constructor copies the saved original into both original and draft, then the saved
         * non-secret draft keys overwrite the draft, so any secret key inside the saved draft is
         * ignored. A missing group, original or draft throws JSONException; cleared, reenter and
         * scroll are optional, and scroll defaults to 0.
         */
        static State restore(JSONObject saved) throws JSONException {
            State state = new State(saved.getString("group"), saved.getJSONObject("original"));
            JSONObject draft = saved.getJSONObject("draft");
            Iterator<String> iterator = draft.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!SECRETS.contains(key)) {
                    state.draft.put(key, draft.get(key));
                }
            }
            JSONArray cleared = saved.optJSONArray("cleared");
            if (cleared != null) {
                for (int i = 0; i < cleared.length(); i++) {
                    // Only known secret keys are accepted into cleared and reenter; any other
                    // entry is dropped.
                    if (SECRETS.contains(cleared.optString(i))) {
                        state.cleared.add(cleared.getString(i));
                    }
                }
            }
            JSONArray reenter = saved.optJSONArray("reenter");
            if (reenter != null) {
                for (int i = 0; i < reenter.length(); i++) {
                    if (SECRETS.contains(reenter.optString(i))) {
                        state.reenter.add(reenter.getString(i));
                    }
                }
            }
            state.scroll = saved.optInt("scroll");
            return state;
        }
    }

    /**
     * Deep copy by serializing and parsing again, so nested objects and arrays come back as new
     * instances.
     */
    static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    SettingsForm(MainActivity activity, State state) {
        this.activity = activity;
        this.state = state;
    }

    /**
     * A missing key reads as an empty string, and other value types read as their text form, e.g.,
     * true becomes "true" and 5 becomes "5"; the comparisons in dirty and configuration rely on
     * this.
     */
    String draftValue(String key) {
        return state.draft.optString(key);
    }

    /**
     * JSONObject.put declares a checked exception, which is rethrown unchecked here.
     */
    void put(String key, Object value) {
        try {
            state.draft.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Fills output in a fixed order: the error banner, the keep-saved button, the requirements
     * area, the group description, one control per field of this group, then the secret inputs for
     * panic and remote. It ends with update and, when secrets await re-entry, shows the banner.
     */
    void build(LinearLayout output) {
        container = output;
        error = activity.label("");
        error.setTextColor(MaterialColors.getColor(error, androidx.appcompat.R.attr.colorError));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        error.setVisibility(View.GONE);
        output.addView(error);
        // Abandons re-entry: pending errors on the affected inputs are cleared and reenter is
        // emptied, so configuration no longer refuses to continue; the secrets, still empty in the
        // draft, are then left out of its result.
        keepSaved = activity.button(output, R.string.keep_saved_credentials, false, () -> {
            for (String key : state.reenter) {
                if (inputs.containsKey(key)) inputs.get(key).setError(null);
            }
            state.reenter.clear();
            error.setVisibility(View.GONE);
            update();
        });
        requirements = new LinearLayout(activity);
        requirements.setOrientation(LinearLayout.VERTICAL);
        output.addView(requirements);
        // The window group reuses the timer description.
        if (state.group.equals("timer") || state.group.equals("window")) {
            output.addView(activity.label(activity.getString(R.string.timer_description)));
        }
        if (state.group.equals("failures")) {
            output.addView(activity.label(activity.getString(R.string.failures_description)));
        }
        if (state.group.equals("panic")) {
            output.addView(activity.label(activity.getString(R.string.panic_description)));
        }
        for (Settings.Field field : Settings.FIELDS) {
            if (!field.group.equals(state.group)) continue;
            View view;
            String key = field.key;
            String label = activity.text("f_" + key);
            // Booleans become switches that write true or false straight into the draft.
            if (field.kind.equals("bool")) {
                MaterialSwitch toggle = new MaterialSwitch(activity);
                toggle.setText(label);
                toggle.setChecked(state.draft.optBoolean(key));
                toggle.setMinHeight(activity.dp(64));
                output.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                toggle.setOnCheckedChangeListener((button, value) -> {
                    put(key, value);
                    update();
                });
                view = toggle;
            } else if (key.equals("window_days")) {
                output.addView(activity.label(label));
                ChipGroup group = new ChipGroup(activity);
                group.setChipSpacingHorizontal(activity.dp(4));
                // getValue runs from 1 for Monday to 7 for Sunday.
                int firstWeekDay = WeekFields.of(activity.locale()).getFirstDayOfWeek().getValue();
                for (int offset = 0; offset < 7; offset++) {
                    // Rotates the week so the chips start at the locale's first day; e.g., with
                    // Sunday first (7), offset 0 gives ((6+0)%7)+1 = 7 and offset 1 gives (7%7)+1
                    // = 1.
                    int day = ((firstWeekDay - 1 + offset) % 7) + 1;
                    Chip chip = new Chip(activity);
                    chip.setCheckable(true);
                    chip.setEnsureMinTouchTargetSize(true);
                    chip.setText(DayOfWeek.of(day).getDisplayName(TextStyle.SHORT, activity.locale()));
                    chip.setContentDescription(DayOfWeek.of(day).getDisplayName(TextStyle.FULL, activity.locale()));
                    chip.setTag("day_" + day);
                    // window_days is stored as comma-separated day numbers; e.g., "1,3,5" checks
                    // Monday, Wednesday and Friday.
                    chip.setChecked(Arrays.asList(draftValue(key).split(",")).contains(String.valueOf(day)));
                    chip.setOnCheckedChangeListener((button, checked) -> {
                        List<String> days = new ArrayList<>();
                        // The empty-string guard matters because splitting "" yields a single
                        // empty element.
                        if (!draftValue(key).isEmpty()) days.addAll(Arrays.asList(draftValue(key).split(",")));
                        String value = String.valueOf(day);
                        // A checked day is appended, so the stored order follows click order
                        // rather than weekday order; an unchecked day removes its first matching
                        // entry.
                        if (checked) days.add(value); else days.remove(value);
                        put(key, String.join(",", days));
                        // Unlike the other listeners, this one does not call update; it only hides
                        // the day error.
                        dayError.setVisibility(View.GONE);
                    });
                    group.addView(chip);
                }
                output.addView(group);
                dayError = activity.label("");
                dayError.setTextColor(MaterialColors.getColor(dayError, androidx.appcompat.R.attr.colorError));
                dayError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                dayError.setVisibility(View.GONE);
                output.addView(dayError);
                view = group;
            } else if (key.equals("window_start") || key.equals("window_end")) {
                // Tapping parses the draft value as a time and opens a picker seeded with it,
                // using the system 12- or 24-hour setting.
                view = activity.new Row(output, label, activity.time(draftValue(key)), () -> {
                    LocalTime time = LocalTime.parse(draftValue(key));
                    new TimePickerDialog(activity, (picker, hour, minute) -> {
                        // Formats with Locale.ROOT so the digits stay ASCII and zero-padded, e.g.,
                        // 7:05 becomes "07:05", which keeps the string comparison in update in
                        // time order.
                        put(key, String.format(Locale.ROOT, "%02d:%02d", hour, minute));
                        update();
                    }, time.getHour(), time.getMinute(), DateFormat.is24HourFormat(activity)).show();
                });
            } else if (key.equals("timezone")) {
                view = activity.new Row(output, label, zoneLabel(), this::zonePicker);
            } else if (field.kind.equals("choice") || field.kind.equals("user")
                    || field.kind.equals("profile") || field.kind.equals("failure_user")) {
                // choice, user, profile and failure_user fields all open a single-choice dialog
                // through choose.
                view = activity.new Row(output, label, choiceLabel(field), () -> choose(field));
            } else {
                // All remaining kinds become text inputs: a numeric keypad for number, otherwise
                // plain text without suggestions.
                TextInputEditText inputView = activity.input(output, label, draftValue(key),
                        field.kind.equals("number") ? InputType.TYPE_CLASS_NUMBER
                                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                TextInputLayout layout = box(inputView);
                inputs.put(key, layout);
                // For these inputs the block that is shown or hidden is the layout's parent.
                blocks.put(key, (View) layout.getParent());
                if (field.kind.equals("number")) {
                    // Keys ending in minutes get a minutes suffix, and command_ttl and
                    // inbox_interval get a seconds suffix.
                    if (key.endsWith("minutes")) layout.setSuffixText(activity.getString(R.string.minutes));
                    else if (key.equals("command_ttl") || key.equals("inbox_interval")) layout.setSuffixText(activity.getString(R.string.seconds));
                }
                // inbox_url replaces the input type set above with a URI keyboard.
                if (key.equals("inbox_url")) inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                watch(inputView, key);
                view = inputView;
            }
            view.setTag(key);
            fields.put(key, view);
            // putIfAbsent keeps the parent stored above for text inputs, while switches, chip
            // groups and rows act as their own block.
            blocks.putIfAbsent(key, view);
            // The schedule note sits directly after the end-time control, and update fills it.
            if (key.equals("window_end")) {
                scheduleNote = activity.label("");
                output.addView(scheduleNote);
            }
        }
        // Only the panic and remote groups have secret inputs; they are built after the field
        // loop, each in its own column that serves as its block.
        String[] secrets = state.group.equals("panic") ? new String[]{"panic_secret"}
                : state.group.equals("remote") ? new String[]{"remote_secret", "public_key", "inbox_token"}
                : new String[0];
        for (String key : secrets) {
            LinearLayout block = new LinearLayout(activity);
            block.setOrientation(LinearLayout.VERTICAL);
            output.addView(block);
            // public_key is visible multi-line text and the others are masked; update later
            // changes the keyboard of panic_secret according to panic_type.
            TextInputEditText input = activity.input(block, activity.text("f_" + key), draftValue(key),
                    InputType.TYPE_CLASS_TEXT | (key.equals("public_key")
                            ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                            : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            TextInputLayout layout = box(input);
            inputs.put(key, layout);
            fields.put(key, input);
            blocks.put(key, block);
            input.setTag(key);
            // With view state saving off, Android does not restore typed secrets after recreation;
            // State.reenter covers that case instead.
            input.setSaveEnabled(false);
            layout.setSaveFromParentEnabled(false);
            if (!key.equals("public_key")) layout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            else input.setMinLines(3);
            // The removal button exists only when the original reports a saved value under has_
            // plus the key.
            if (state.original.optBoolean("has_" + key)) {
                MaterialButton clearButton = activity.button(block, R.string.remove_saved, false, () -> {
                    // Acts as a toggle: a key that is already cleared is un-cleared at once, while
                    // clearing a key needs the confirmation dialog to be accepted first.
                    if (!state.cleared.remove(key)) {
                        new MaterialAlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.remove_secret, activity.text("f_" + key)))
                                .setMessage(R.string.remove_secret_message)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.remove_saved, (dialog, which) -> {
                                    state.cleared.add(key);
                                    // A secret about to be removed no longer needs re-entering;
                                    // the banner hides when it was the last one pending.
                                    if (state.reenter.remove(key) && state.reenter.isEmpty()) error.setVisibility(View.GONE);
                                    update();
                                })
                                .show();
                    } else {
                        update();
                    }
                });
                clearButtons.put(key, clearButton);
            }
            // Secret inputs share the text watcher, so typing a secret also satisfies its pending
            // re-entry.
            watch(input, key);
        }
        // update runs first, then the banner is shown when re-entry is pending; update itself
        // never shows it.
        update();
        if (!state.reenter.isEmpty()) {
            error.setText(R.string.reenter_secrets);
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relies on the Material nesting in which the edit text sits in a frame inside its
     * TextInputLayout; the cast fails if that nesting differs.
     */
    static TextInputLayout box(TextInputEditText input) {
        return (TextInputLayout) input.getParent().getParent();
    }

    /**
     * Each text change copies the text into the draft and clears that field's error.
     */
    void watch(TextInputEditText input, String key) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                put(key, value.toString());
                inputs.get(key).setError(null);
                // Typing into a field pending re-entry removes it from reenter, and once the last
                // one is typed the banner and keep-saved button hide; deleting the text again does
                // not add it back.
                if (value.length() > 0 && state.reenter.remove(key) && state.reenter.isEmpty()) {
                    error.setVisibility(View.GONE);
                    keepSaved.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * "system" is shown together with the device zone id; any other value is shown as stored.
     */
    String zoneLabel() {
        return draftValue("timezone").equals("system")
                ? activity.getString(R.string.system_timezone, ZoneId.systemDefault().getId())
                : draftValue("timezone");
    }

    /**
     * choice fields look up a text by key and value; the user-like kinds show "none" as no profile
     * and any other value as that identity's name.
     */
    String choiceLabel(Settings.Field field) {
        if (field.kind.equals("choice")) return activity.text("choice_" + field.key + "_" + draftValue(field.key));
        if (draftValue(field.key).equals("none")) return activity.getString(R.string.no_profile);
        return activity.identityName(draftValue(field.key));
    }

    /**
     * Builds parallel value and label lists so the chosen index maps back to the stored value.
     */
    void choose(Settings.Field field) {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (field.kind.equals("choice")) {
            for (String value : field.choices) {
                values.add(value);
                labels.add(activity.text("choice_" + field.key + "_" + value));
            }
        } else {
            if (field.kind.equals("profile")) {
                values.add("none");
                labels.add(activity.getString(R.string.no_profile));
            }
            // Users come from the activity's last status; without one, only the fallback entries
            // below are offered.
            JSONArray users = activity.status == null ? new JSONArray() : activity.status.optJSONArray("users");
            if (users != null) {
                for (int index = 0; index < users.length(); index++) {
                    JSONObject user = users.optJSONObject(index);
                    String type = user.optString("type");
                    // Users exclude profiles; profiles are only managed ones of the chosen user.
                    if ((field.kind.equals("user") && type.startsWith("android.os.usertype.profile."))
                            || (field.kind.equals("profile") && (!type.equals("android.os.usertype.profile.MANAGED")
                            || !user.optString("parent").equals(draftValue("user"))))) continue;
                    values.add(user.optString("identity"));
                    labels.add(activity.getString(R.string.user_label,
                            user.optString("name"), user.optString("identity")));
                }
            }
            // The current value is always offered, labelled as missing when no listed user
            // matches, so the dialog can show it selected; for choice fields an unknown value
            // gives index -1, which preselects nothing.
            if (!values.contains(draftValue(field.key))) {
                values.add(draftValue(field.key));
                labels.add(activity.getString(R.string.missing_user, draftValue(field.key)));
            }
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(activity.text("f_" + field.key))
                .setSingleChoiceItems(labels.toArray(new String[0]), values.indexOf(draftValue(field.key)), (dialog, which) -> {
                    // A selection stores the value, closes the dialog and refreshes the labels.
                    put(field.key, values.get(which));
                    dialog.dismiss();
                    update();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A search field filters the sorted list of available zone ids, with "system" placed first.
     */
    void zonePicker() {
        LinearLayout content = activity.column();
        TextInputEditText search = activity.input(content, activity.getString(R.string.search_timezone), "", InputType.TYPE_CLASS_TEXT);
        List<String> values = new ArrayList<>(ZoneId.getAvailableZoneIds());
        Collections.sort(values);
        values.add(0, "system");
        // visible mirrors the adapter rows so that a clicked position maps back to a zone id,
        // including "system", whose row shows a label instead.
        List<String> visible = new ArrayList<>(values);
        search.setTag("timezone_search");
        ListView list = new ListView(activity);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(280)));
        TextView empty = activity.label(activity.getString(R.string.no_timezone_results));
        content.addView(empty);
        list.setEmptyView(empty);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        Runnable refresh = () -> {
            // Case-insensitive substring match on the displayed label; e.g., "berl" keeps
            // Europe/Berlin, and the system row also matches on the device zone id in its label.
            String needle = search.getText().toString().toLowerCase(activity.locale());
            visible.clear();
            adapter.clear();
            for (String value : values) {
                String label = value.equals("system")
                        ? activity.getString(R.string.system_timezone, ZoneId.systemDefault().getId()) : value;
                if (label.toLowerCase(activity.locale()).contains(needle)) {
                    visible.add(value);
                    adapter.add(label);
                }
            }
        };
        // Fills the list once before any typing; the empty needle matches every entry.
        refresh.run();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                refresh.run();
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        // Created rather than shown here, so that the click listener below can dismiss this
        // dialog.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.f_timezone)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            put("timezone", visible.get(position));
            dialog.dismiss();
            update();
        });
        dialog.show();
    }

    /**
     * True when sms_mode or inbox_mode equals value or is "both"; e.g., sms_mode "off" with
     * inbox_mode "both" makes mode("signed") and mode("passphrase") both true.
     */
    boolean mode(String value) {
        return draftValue("sms_mode").equals(value) || draftValue("sms_mode").equals("both")
                || draftValue("inbox_mode").equals(value) || draftValue("inbox_mode").equals("both");
    }

    /**
     * Secrets stay visible while the original holds a saved value, even when the mode no longer
     * uses them, so they can still be removed; keys not listed here are always visible.
     */
    boolean visible(String key) {
        if (key.equals("profile_failure")) return !draftValue("profile").equals("none");
        if (key.equals("device_id") || key.equals("command_ttl")) return mode("signed");
        if (key.equals("inbox_url") || key.equals("inbox_interval")) return !draftValue("inbox_mode").equals("off");
        if (key.equals("public_key")) return mode("signed") || state.original.optBoolean("has_public_key");
        if (key.equals("remote_secret")) return mode("passphrase") || state.original.optBoolean("has_remote_secret");
        if (key.equals("inbox_token")) return !draftValue("inbox_mode").equals("off") || state.original.optBoolean("has_inbox_token");
        return true;
    }

    /**
     * Re-derives everything that depends on the draft, the status or the busy flag; it can run
     * repeatedly because the requirements area is emptied and rebuilt each time.
     */
    void update() {
        if (container == null) return;
        for (Settings.Field field : Settings.FIELDS) {
            View view = fields.get(field.key);
            // Only Row views need their value text refreshed; the other controls already reflect
            // the draft.
            if (!(view instanceof MainActivity.Row row)) continue;
            row.value(field.key.equals("timezone") ? zoneLabel()
                    : field.key.equals("window_start") || field.key.equals("window_end")
                    ? activity.time(draftValue(field.key)) : choiceLabel(field));
            row.error.setVisibility(View.GONE);
        }
        for (String key : blocks.keySet()) blocks.get(key).setVisibility(visible(key) ? View.VISIBLE : View.GONE);
        if (scheduleNote != null) {
            // Times compare as zero-padded strings, so string order is time order; e.g., start
            // "22:00" and end "06:00" give a negative result and the overnight note, equal times
            // give the full-day note, and an end after the start hides the note.
            int order = draftValue("window_end").compareTo(draftValue("window_start"));
            scheduleNote.setText(order == 0 ? R.string.full_day_window : R.string.overnight_window);
            scheduleNote.setVisibility(order <= 0 ? View.VISIBLE : View.GONE);
        }
        if (fields.containsKey("panic_secret")) {
            EditText input = (EditText) fields.get("panic_secret");
            // setRawInputType changes only the keyboard, so PIN mode gets a numeric pad.
            input.setRawInputType(draftValue("panic_type").equals("pin")
                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // A secret marked for removal is disabled and says so, and its button text switches
        // between undoing and removing.
        for (String key : SECRETS) {
            if (!inputs.containsKey(key)) continue;
            boolean removed = state.cleared.contains(key);
            inputs.get(key).setEnabled(!removed && !activity.busy);
            inputs.get(key).setHelperText(removed ? activity.getString(R.string.secret_will_remove)
                    : state.original.optBoolean("has_" + key) ? activity.getString(R.string.secret_saved) : null);
            if (clearButtons.containsKey(key)) clearButtons.get(key).setText(removed ? R.string.keep_saved : R.string.remove_saved);
        }
        keepSaved.setVisibility(state.reenter.isEmpty() ? View.GONE : View.VISIBLE);
        requirements.removeAllViews();
        // With no status the engine is unavailable: a start button is offered and saving stays
        // disabled, and a running action also blocks saving.
        boolean running = activity.status != null && activity.status.optString("action").equals("running");
        if (activity.status == null) activity.button(requirements, R.string.start_engine, false, activity::startEngine);
        if (running) requirements.addView(activity.label(activity.getString(R.string.error_action_running)));
        if (activity.save != null) {
            activity.save.setEnabled(activity.status != null && !running && !activity.busy);
        }
        JSONObject hooks = activity.status != null && activity.status.optJSONObject("hooks") != null
                ? activity.status.optJSONObject("hooks") : new JSONObject();
        // True when the enabled options of this group need a hook that is not available.
        boolean hookMissing = state.group.equals("device")
                && (!draftValue("unlock_scope").equals("any") && !hooks.optBoolean("credential")
                || state.draft.optBoolean("power_menu_enabled") && !hooks.optBoolean("power_menu"))
                || state.group.equals("panic") && state.draft.optBoolean("panic_enabled")
                && (!hooks.optBoolean("credential") || !hooks.optBoolean("panic"))
                || state.group.equals("failures") && state.draft.optBoolean("fail_enabled")
                && (draftValue("fail_source").equals("hook") && !hooks.optBoolean("credential")
                || !draftValue("fail_biometrics").equals("none")
                && (!draftValue("fail_biometrics").equals("face") && !hooks.optBoolean("fingerprint")
                || !draftValue("fail_biometrics").equals("fingerprint") && !hooks.optBoolean("face")));
        if (hookMissing) requirements.addView(activity.label(activity.getString(R.string.error_hook_unavailable)));
        // With the admin source the requirement note is always shown, and the admin button appears
        // only while this app's Admin component is inactive.
        if (state.group.equals("failures") && draftValue("fail_source").equals("admin")) {
            boolean active = activity.getSystemService(DevicePolicyManager.class)
                    .isAdminActive(new ComponentName(activity, Admin.class));
            requirements.addView(activity.label(activity.getString(R.string.admin_in_user)));
            if (!active) activity.button(requirements, R.string.device_admin, false, activity::admin);
        }
        // Any SMS mode other than off needs the RECEIVE_SMS permission.
        if (state.group.equals("remote") && !draftValue("sms_mode").equals("off")
                && activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            activity.button(requirements, R.string.allow_sms, false, () ->
                    activity.requestPermission(Manifest.permission.RECEIVE_SMS));
        }
        if (state.group.equals("remote") && mode("passphrase")) {
            requirements.addView(activity.label(activity.getString(R.string.passphrase_warning)));
        }
    }

    /**
     * While busy, every view under container is disabled; on release update reapplies its finer
     * enabled states, such as disabled cleared secrets.
     */
    void busy(boolean value) {
        if (container == null) return;
        enabled(container, !value);
        if (!value) update();
    }

    /**
     * Walks the view tree depth-first.
     */
    static void enabled(View target, boolean value) {
        target.setEnabled(value);
        if (target instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                enabled(group.getChildAt(index), value);
            }
        }
    }

    /**
     * Reports unsaved edits when any secret is cleared or pending re-entry, any field of this
     * group differs from the original in text form, or any secret has been typed.
     */
    boolean dirty() {
        if (!state.cleared.isEmpty() || !state.reenter.isEmpty()) return true;
        for (Settings.Field field : Settings.FIELDS) {
            if (field.group.equals(state.group) && !state.original.optString(field.key).equals(draftValue(field.key))) return true;
        }
        for (String key : SECRETS) if (!draftValue(key).isEmpty()) return true;
        return false;
    }

    /**
     * Checks in order and throws at the first problem: pending re-entry, no engine status, config
     * changed since the form opened, a number out of range, then whatever the Settings constructor
     * rejects. On success it returns a copy of the draft ready to send.
     */
    JSONObject configuration() throws Exception {
        error.setVisibility(View.GONE);
        for (TextInputLayout layout : inputs.values()) layout.setError(null);
        if (!state.reenter.isEmpty()) {
            throw new Invalid(state.reenter.iterator().next(), activity.getString(R.string.reenter_secrets));
        }
        if (activity.status == null) {
            throw new Invalid("", activity.getString(R.string.error_engine_unavailable));
        }
        // Every field is compared, not just this group's, so any difference in the engine's config
        // stops the save.
        for (Settings.Field field : Settings.FIELDS) {
            if (!state.original.optString(field.key).equals(activity.status.optJSONObject("config")
                    .optString(field.key))) {
                throw new Invalid("", activity.getString(R.string.settings_changed));
            }
        }
        JSONObject next = copy(state.draft);
        for (Settings.Field field : Settings.FIELDS) {
            if (!field.kind.equals("number")) continue;
            try {
                // Numbers are text while editing and converted here; e.g., with min 1 and max 60,
                // "90", "" and "5.5" all fail and give the range message on that field.
                int value = Integer.parseInt(draftValue(field.key));
                if (value < field.min || value > field.max) throw new NumberFormatException();
                next.put(field.key, value);
            } catch (NumberFormatException exception) {
                throw new Invalid(field.key, activity.getString(R.string.number_range,
                        activity.number(field.min), activity.number(field.max)));
            }
        }
        // Cleared secrets are sent as empty strings, untyped ones are left out, and typed ones
        // pass through.
        for (String key : SECRETS) {
            if (state.cleared.contains(key)) next.put(key, "");
            else if (draftValue(key).isEmpty()) next.remove(key);
        }
        try {
            // Built only to validate: a zone failure maps to timezone and a URI failure to
            // inbox_url, and any other exception propagates.
            new Settings(next);
        } catch (DateTimeException exception) {
            throw new Invalid("timezone", activity.getString(R.string.error_invalid_timezone));
        } catch (URISyntaxException exception) {
            throw new Invalid("inbox_url", activity.getString(R.string.error_invalid_inbox_url));
        }
        return next;
    }

    void error(String code) {
        update();
        // Strips one leading invalid_ or missing_, e.g., "invalid_inbox_url" becomes inbox_url; a
        // key that matches no field falls through to the banner in fieldError.
        String key = code != null ? code.replaceFirst("^(invalid_|missing_)", "") : "";
        // A missing public key with no device id points at device_id instead, and both panic codes
        // point at panic_secret.
        if (code != null && code.equals("missing_public_key") && draftValue("device_id").isEmpty()) {
            key = "device_id";
        }
        if (code != null && (code.equals("invalid_panic_pin") || code.equals("invalid_panic_password"))) {
            key = "panic_secret";
        }
        fieldError(key, activity.message(code));
    }

    /**
     * An unknown key shows the banner and scrolls to the top; for a known key the block is forced
     * visible, the message goes to the day error, input layout or row, and focus moves there.
     */
    void fieldError(String key, String message) {
        View target = fields.get(key);
        if (target == null) {
            error.setText(message);
            error.setVisibility(View.VISIBLE);
            activity.scroll.smoothScrollTo(0, 0);
        } else {
            blocks.get(key).setVisibility(View.VISIBLE);
            if (key.equals("window_days")) {
                dayError.setText(message);
                dayError.setVisibility(View.VISIBLE);
            } else if (inputs.containsKey(key)) {
                inputs.get(key).setError(message);
            } else if (target instanceof MainActivity.Row row) {
                row.error.setText(message);
                row.error.setVisibility(View.VISIBLE);
            }
            target.requestFocus();
            // Posted so that layout has run before measuring; the block's rect is converted to
            // container coordinates, and the scroll stops 20dp above it, clamped at 0.
            activity.scroll.post(() -> {
                View block = blocks.get(key);
                Rect area = new Rect();
                block.getDrawingRect(area);
                container.offsetDescendantRectToMyCoords(block, area);
                activity.scroll.smoothScrollTo(0, Math.max(0, area.top - activity.dp(20)));
            });
        }
    }
}
