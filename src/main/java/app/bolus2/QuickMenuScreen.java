/*
 * Builds the grid from the main menu, the saved quick items and a final add item, and turns each
 * click into a screen change, a dialog or a pump request. A pump exchange starts by setting reqKey
 * and registering pumpListener before the command goes out. Every reply is posted to
 * handleResponse, which routes it by reqKey and then sends the next command, opens a dialog or
 * screen, or ends the operation. Dialog answers return through popupCallback into
 * handlePopupResult, which sends the confirmed command or ends the operation. endOperation clears
 * reqKey and unregisters the listener, so any later reply is ignored.
 */
package app.bolus2;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.PopupView;
import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;
import com.lormenix.anydana.screen.cgms.CgmsScreen;
import com.lormenix.danar.util.BleCommendUtil;
import com.lormenix.danar.util.PumpManager;
import com.lormenix.danar.util.PumpSyncController;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import app.bluetooth.packet.ConfigPacket;
import app.bluetooth.packet.HistoryPacket;
import app.bluetooth.packet.ProfilePacket;
import app.bluetooth.packet.SettingsPacket;
import app.packet.MultiFieldPacket97;
import app.packet.PairPacket96;
import app.packet.ValuePacket105;
import app.packet.ValuePacket100;
import app.packet.ValuePacket106;
import app.packet.ValuePacket98;
import app.packet.ValuePacket99;
import app.review.ReviewView;
import app.screen.MainScreen;
import app.screen.ScreenNavigator;
import app.settings.BolusCfSettingView;
import app.settings.BolusRateSettingView;
import app.settings.CircfSettingView;
import app.settings.DeviceTimeView;
import app.settings.UserOptionSettingView;
import app.storage.HistoryDbAdapter;
import app.theme.MenuBuilder;
import app.theme.QuickMenuAdapter;
import codec.tags.TaggedCodec;
import menu.MenuItem2;
import packet.StatusPacket;
import popup.ListSelectDialog;
import popup.OkCancelDialog;
import popup.ThreeButtonDialog;
import pump.packet.ClockPacket;
import pump.packet.StatusReportPacket;
import tempbasal.TempBasalDialogs;
import tempbasal.TempBasalStopDialog;

/**
 * Main menu of the standard mode (v_Sub_Main): the main menu, then the quick menu saved in
 * PREF_KEY_SEL_QUICK_MENU, then the item that adds to it. A long press switches the delete marks
 * of the quick items on and off. Each item opens what its key names; temporary basal and suspend
 * run their pump exchange here, as on the CGM screen, with reqKey holding the running one.
 */
public class QuickMenuScreen extends EasyScreen {

    /**
     * Shows the grid items, reports deletes of quick items and marks the selected basal type item.
     */
    private QuickMenuAdapter menuAdapter;
    /**
     * The saved quick menu, in its saved order.
     */
    private ArrayList<MenuItem2> quickItems = new ArrayList<>();
    /**
     * The quick items offered by the last "ADD MENU" list, in list order.
     */
    private ArrayList<MenuItem2> addCandidates = new ArrayList<>();
    /**
     * True while the quick items show delete marks; any click or back press clears it, and onShow
     * resets it.
     */
    private boolean editMode = false;
    /**
     * The values chosen in the temporary basal start dialog. They are read again for the start
     * command and for the history record once the pump's time arrives.
     */
    private TempBasalDialogs.TempBasalValue tempBasalRequest = null;
    /**
     * The replies kept for a setting screen that needs two of them, and the basal type a
     * confirmation would select.
     */
    private TaggedCodec firstReply = null;
    /**
     * Stays -1 until a basal type item is clicked, then holds 0 to 3: QUICK_MENU_18 gives 18 - 16
     * = 2.
     */
    private int basalType = -1;

    public QuickMenuScreen(BaseActivity activity, ScreenNavigator store, MainScreen router) {
        super(activity, store, router);

        View rootView = inflate(activity, R.layout.layout_sub_main, null);
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        GridView gridView = findViewById(R.id.gridview);
        menuAdapter = new QuickMenuAdapter(context);
        // Deleting a quick item rewrites the saved selection and rebuilds the grid.
        menuAdapter.setOnDeleteListener(this::removeQuickItem);
        gridView.setOnItemClickListener((p, v, i, id) -> onMenuItemClick(menuAdapter.getItem(i)));
        // A long press toggles delete mode. setEditMode always returns true, so the long press
        // counts as consumed.
        gridView.setOnItemLongClickListener((p, v, i, id) -> setEditMode(!editMode));
        gridView.setAdapter(menuAdapter);
    }

    @Override
    public void onShow() {
        // Drops any operation left from an earlier visit, so handleResponse ignores replies that
        // arrive late.
        reqKey = null;
        editMode = false;
        refreshMenu();
    }

    @Override
    public void onHidden() {
        // Unregistering stops pump replies from reaching the screen while it is hidden.
        PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
        super.onHidden();
    }

    @Override
    public String getTopTitle() {
        return null;
    }

    @Override
    public boolean isBackEnabled() {
        // The menu has its own Disconnect item.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves the delete mode.
        if (editMode) {
            return setEditMode(false);
        }
        return false;
    }

    /**
     * Always returns true, so both the back handler and the long-press listener can return its
     * result directly.
     */
    private boolean setEditMode(boolean on) {
        editMode = on;
        refreshMenu();
        return true;
    }

    private void refreshMenu() {
        ArrayList<MenuItem2> items = MenuBuilder.buildMainMenu();
        // Only the quick items, which follow the main menu, can be deleted.
        menuAdapter.setDeleteStartPosition(items.size());
        // Read back from preferences on every refresh, so the grid always shows what was last
        // saved.
        quickItems = loadQuickItems();
        items.addAll(quickItems);
        items.add(new MenuItem2("Add Menu", "menu_add", R.string.str_quick_menu_add, R.string.str_quick_menu_add, false, "ADD MENU"));
        menuAdapter.setEditMode(editMode);
        menuAdapter.setItems(items);
        // The basal type items mark the type in use, which the pump is asked for.
        for (MenuItem2 item : quickItems) {
            // The keys compare as strings, and with two-digit numbers this matches QUICK_MENU_16
            // to QUICK_MENU_19. One request is enough, so the loop stops at the first match.
            if (item.getKey().compareTo("QUICK_MENU_16") >= 0 && item.getKey().compareTo("QUICK_MENU_19") <= 0) {
                request("QUICK_MENU_16", new ValuePacket99());
                break;
            }
        }
    }

    /**
     * Sends a request whose reply handleResponse turns into the screen that the item names.
     */
    private void request(String key, TaggedCodec packet) {
        // reqKey is set and the listener added before the command is sent, so both are in place
        // when the reply comes.
        reqKey = key;
        PumpManager.getInstance(context).addConnectionCallback(pumpListener);
        PumpManager.getInstance(context).sendCommand(packet);
    }

    private void requestWithMessage(String key, int titleId, TaggedCodec packet) {
        // Sends the request through the callback passed with the message. The message stays shown
        // until handleSettingResponse calls hideMessage.
        activity.showMessageNoTimeout(context.getString(R.string.str_329, context.getString(titleId)), () -> request(key, packet));
    }

    private ArrayList<MenuItem2> loadQuickItems() {
        ArrayList<MenuItem2> items = new ArrayList<>();
        try {
            // With nothing saved the default "[]" is parsed, which gives an empty list.
            JSONArray saved = new JSONArray(prefs.getStringWithDefault("PREF_KEY_SEL_QUICK_MENU", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                // If one entry fails to parse, the loop stops there and the entries already read
                // are kept.
                items.add(new MenuItem2(saved.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // An unreadable selection shows no quick items.
        }
        return items;
    }

    private void saveQuickItems() {
        JSONArray saved = new JSONArray();
        try {
            for (MenuItem2 item : quickItems) {
                // A failing entry ends the loop, so only the entries before it are written.
                saved.put(item.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stored as one JSON array string, the same form that loadQuickItems reads.
        prefs.put("PREF_KEY_SEL_QUICK_MENU", saved.toString());
        refreshMenu();
    }

    private void removeQuickItem(MenuItem2 item) {
        // Removes the first entry equal to item, then saveQuickItems writes the change and
        // rebuilds the grid.
        quickItems.remove(item);
        saveQuickItems();
    }

    /**
     * Offers every quick item that is not saved yet; the chosen one is appended.
     */
    private void showAddList() {
        // Rebuilt on each call so its indices match the list shown; handlePopupResult uses the
        // chosen index to pick the candidate here.
        addCandidates = new ArrayList<>();
        ArrayList<ListSelectDialog.ListItem> listItems = new ArrayList<>();
        for (MenuItem2 item : MenuBuilder.buildQuickMenu(context)) {
            boolean saved = false;
            for (MenuItem2 quickItem : quickItems) {
                // Saved items are matched by key, not by object identity.
                saved |= quickItem.getKey().equals(item.getKey());
            }
            if (!saved) {
                addCandidates.add(item);
                listItems.add(new ListSelectDialog.ListItem(context.getString(item.getTitleResId()), item.getIcon()));
            }
        }
        // The popup id "ADD MENU" routes the answer to its own case in handlePopupResult.
        ListSelectDialog.showList(activity, store, "ADD MENU", popupCallback, listItems.toArray(new ListSelectDialog.ListItem[0]));
    }

    private void onMenuItemClick(MenuItem2 item) {
        // In delete mode a click only leaves that mode and opens nothing.
        if (editMode) {
            setEditMode(false);
            return;
        }
        String key = item.getKey();
        // Keys not listed in this switch do nothing.
        switch (key) {
            case "BOLUS":
                router.showSubScreen(AppResources.SubScreen.v_Sub_Bolus, BaseScreen.Direction.IN_LEFT_SYNC, null);
                break;
            case "QUICK_MENU_01":
            case "QUICK_MENU_02":
                // The bolus menu starts its action of the same name.
                router.showSubScreenWithData(AppResources.SubScreen.v_Sub_Bolus, key.equals("QUICK_MENU_01") ? "Bolus Calculation" : "Bolus Setting",
                        null, BaseScreen.Direction.IN_LEFT_SYNC, null);
                break;
            case "QUICK_MENU_03":
                // The reply decides the next step: a ConfigPacket opens the CIR/CF screen at once,
                // while a HistoryPacket first asks which set to edit.
                requestWithMessage(key, R.string.str_047, BleCommendUtil.getInstance().isPumpModelDanaI() ? new HistoryPacket() : new ConfigPacket());
                break;
            case "QUICK_MENU_04":
                // The ProfilePacket reply is kept and a SettingsPacket request follows; the two
                // replies together open the bolus rate screen.
                requestWithMessage(key, R.string.str_049, new ProfilePacket());
                break;
            case "QUICK_MENU_16":
            case "QUICK_MENU_17":
            case "QUICK_MENU_18":
            case "QUICK_MENU_19":
                // "QUICK_MENU_" is 11 characters, so substring(11) is the number: QUICK_MENU_17
                // gives 17 - 16 = 1. Nothing is sent until BASAL_TYPE is confirmed.
                basalType = Integer.parseInt(key.substring(11)) - 16;
                OkCancelDialog.showWithCallback(activity, store, "BASAL_TYPE", popupCallback,
                        context.getString(R.string.setting_basal_activate, context.getString(item.getTitleResId())),
                        context.getString(R.string.str_024), context.getString(R.string.str_090));
                break;
            case "QUICK_MENU_21":
                // The ClockPacket reply is kept and a StatusReportPacket request follows; the two
                // replies together open the time screen.
                requestWithMessage(key, R.string.str_083, new ClockPacket());
                break;
            case "QUICK_MENU_22":
                // The StatusReportPacket reply alone opens the user option screen.
                requestWithMessage(key, R.string.str_085, new StatusReportPacket());
                break;
            case "TEMPORARY BASAL":
            case "SUSPEND":
                // The reply to the status request decides which dialog opens.
                reqKey = key;
                // reqKey then routes the reply to the SUSPEND or TEMPORARY BASAL branch of
                // handleResponse.
                PumpManager.getInstance(context).addConnectionCallback(pumpListener);
                PumpManager.getInstance(context).sendCommand(key.equals("SUSPEND") ? new StatusPacket() : new MultiFieldPacket97());
                break;
            case "BASAL":
            case "QUICK_MENU_20":
                store.showScreen(AppResources.Screen.v_Setting_Basal, BaseScreen.Direction.IN_LEFT, null);
                break;
            case "CGMS_MONITOR":
                // Bit 0 selects mmol/L, the pump's glucose unit.
                store.showScreenWithData(AppResources.Screen.v_Cgms_Graph, new CgmsScreen.ScreenArgs(AppResources.pendingCount == 0 ? 0 : 1), null, BaseScreen.Direction.IN_LEFT, null);
                break;
            case "DISCONNECT":
                OkCancelDialog.showWithCallback(activity, store, "DISCONNECT", popupCallback, context.getString(R.string.easy_disconnect),
                        context.getString(R.string.str_024), context.getString(R.string.str_090));
                break;
            case "ADD MENU":
                showAddList();
                break;
            case "REVIEW":
                // -1 opens the review screen without opening a review inside it.
                openReview(-1);
                break;
            // QUICK_MENU_05 to QUICK_MENU_15 map to positions 0 to 10; for example, QUICK_MENU_08
            // gives 8 - 5 = 3.
            case "QUICK_MENU_05":
            case "QUICK_MENU_06":
            case "QUICK_MENU_07":
            case "QUICK_MENU_08":
            case "QUICK_MENU_09":
            case "QUICK_MENU_10":
            case "QUICK_MENU_11":
            case "QUICK_MENU_12":
            case "QUICK_MENU_13":
            case "QUICK_MENU_14":
            case "QUICK_MENU_15":
                // The review items follow the review menu's order.
                openReview(Integer.parseInt(key.substring(11)) - 5);
                break;
        }
    }

    /**
     * The review screens read the history database, so the pump history is read first. A review
     * item then opens its review from the review menu.
     */
    private void openReview(int position) {
        PumpSyncController.getInstance(context).setAnchorView(store);
        PumpSyncController.getInstance(context).startSync(new PumpSyncController.SyncCallback() {
            @Override
            public void onSyncStart() {
            }

            @Override
            public void onSyncResult(boolean success, long lastHistoryTime, int uploadMode) {
                // The review screen opens whether or not the sync succeeded, using the last
                // history time and upload mode the sync reported. With a position of 0 or more,
                // the callback runs once that screen is showing, so the visible view is expected
                // to be the ReviewView.
                store.showScreenWithData(AppResources.Screen.v_Review, new ReviewView.ReviewConfig(lastHistoryTime, uploadMode), null, BaseScreen.Direction.IN_LEFT,
                        position < 0 ? null : result -> ((ReviewView) store.getVisibleView()).openReview(position));
            }
        });
    }

    private void endOperation() {
        // Clearing reqKey makes handleResponse drop any further reply, and removing the listener
        // stops replies from arriving.
        reqKey = null;
        PumpManager.getInstance(context).removeConnectionCallback(pumpListener);
    }

    private void endOperationAndRefresh() {
        endOperation();
        // Tells the main top info to update after the pump's state has changed.
        context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
    }

    private void showSuspendOff() {
        // Setting reqKey to SUSPEND routes the ValuePacket106 reply to the SUSPEND branch, even
        // when the offer came from the temporary basal check.
        reqKey = "SUSPEND";
        OkCancelDialog.showWithCallback(activity, store, "SUSPEND_OFF", popupCallback, context.getString(R.string.str_089),
                context.getString(R.string.str_024), context.getString(R.string.str_090));
    }

    private final PumpManager.ConnectionCallback pumpListener = new PumpManager.ConnectionCallback() {
        @Override
        public void onConnectionChanged(boolean connected, boolean connecting, boolean disconnected, boolean scanning, boolean bonding, BluetoothDevice device, boolean encrypted, boolean reconnecting) {
        }

        @Override
        public void onResponse(TaggedCodec codec) {
            // Handling goes through post rather than running inside the callback itself.
            post(() -> handleResponse(codec));
        }
    };

    private void handleResponse(TaggedCodec codec) {
        // Replies not decoded from bytes, or arriving while no operation runs, are ignored.
        if (codec == null || !codec.isFromBytes() || reqKey == null) {
            return;
        }
        // Every QUICK_MENU_ key, including the basal type keys, goes to the setting handler.
        if (reqKey.startsWith("QUICK_MENU_")) {
            handleSettingResponse(codec);
        } else if (reqKey.equals("SUSPEND")) {
            if (codec instanceof StatusPacket) {
                // Bit 0 of the status flag means suspended.
                if ((((StatusPacket) codec).getFlag() & 0x01) == 0x01) {
                    showSuspendOff();
                } else {
                    OkCancelDialog.showWithCallback(activity, store, "SUSPEND_ON", popupCallback, context.getString(R.string.str_134),
                            context.getString(R.string.str_024), context.getString(R.string.str_090));
                }
            } else if (codec instanceof ValuePacket105 || codec instanceof ValuePacket106) {
                // Reached after a confirmed SUSPEND_ON or SUSPEND_OFF has sent ValuePacket105 or
                // ValuePacket106.
                endOperationAndRefresh();
            }
        } else if (reqKey.equals("TEMPORARY BASAL")) {
            if (codec instanceof MultiFieldPacket97) {
                MultiFieldPacket97 status = (MultiFieldPacket97) codec;
                // Mode 0 offers to start a temporary basal, or to stop the running one (level not
                // 0); mode 1 means suspended, so the suspension is offered to end.
                if (status.getMode() == 0 && status.getLevel() == 0) {
                    TempBasalDialogs.show(activity, store, "TEMPORARY_BASAL_START", popupCallback);
                } else if (status.getMode() == 0) {
                    // The stop dialog shows the running temporary basal's flags, count and total.
                    TempBasalStopDialog.show(activity, store, "TEMPORARY_BASAL_STOP", popupCallback, status.getFlags(), status.getCount(), status.getTotal());
                } else if (status.getMode() == 1) {
                    showSuspendOff();
                } else {
                    // Any other mode offers nothing and ends the operation.
                    endOperation();
                }
            } else if (codec instanceof PairPacket96) {
                // An accepted start is recorded at the pump's time.
                if (((PairPacket96) codec).getValue() == 0) {
                    // The clock reply then arrives in the ClockPacket branch below, with reqKey
                    // still set.
                    PumpManager.getInstance(context).sendCommand(new ClockPacket());
                } else {
                    endOperation();
                }
            } else if (codec instanceof ClockPacket) {
                // The record uses the connected device address, the pump's time, and the ratio and
                // duration saved from the start dialog.
                new HistoryDbAdapter(context).insertTbsetRecord(prefs.getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"),
                        ((ClockPacket) codec).toCalendar().getTimeInMillis(), tempBasalRequest.getRatio(), tempBasalRequest.getDuration());
                endOperationAndRefresh();
            } else if (codec instanceof ValuePacket98) {
                // A value of 0 also refreshes the top info; any other value only ends the
                // operation.
                if (((ValuePacket98) codec).getValue() == 0) {
                    endOperationAndRefresh();
                } else {
                    endOperation();
                }
            }
        }
    }

    /**
     * The replies of the setting items, as the bolus and settings menus read them, and of the
     * basal type items.
     */
    private void handleSettingResponse(TaggedCodec codec) {
        AppResources.Screen screen = null;
        Object data = null;
        if (codec instanceof ValuePacket99) {
            // The basal type reply marks which type item is selected and ends the exchange.
            menuAdapter.setSelectedMenuIndex(((ValuePacket99) codec).getValue());
            endOperation();
        } else if (codec instanceof ValuePacket100) {
            // After a basal type change the type is asked for again, so the mark follows the
            // change. The operation stays open for that reply.
            PumpManager.getInstance(context).sendCommand(new ValuePacket99());
            context.sendBroadcast(new Intent("com.lormenix.intent.action.MAIN_TOP_INFO_CHANGE"));
        } else if (codec instanceof ConfigPacket) {
            screen = AppResources.Screen.v_Setting_BolusCirCf;
            data = new BolusCfSettingView.ProfileHolder((ConfigPacket) codec);
        } else if (codec instanceof HistoryPacket) {
            // Which of the two sets is edited is asked first.
            firstReply = codec;
            activity.hideMessage(() -> ThreeButtonDialog.show(activity, store, "CIR/CF", popupCallback, context.getString(R.string.str_905),
                    context.getString(R.string.str_035_1), context.getString(R.string.str_036_1), true));
        } else if (codec instanceof ProfilePacket || codec instanceof ClockPacket) {
            firstReply = codec;
            // The first reply is kept and its partner is requested: a ClockPacket is followed by a
            // StatusReportPacket, a ProfilePacket by a SettingsPacket.
            PumpManager.getInstance(context).sendCommand(codec instanceof ClockPacket ? new StatusReportPacket() : new SettingsPacket());
        } else if (codec instanceof SettingsPacket) {
            screen = AppResources.Screen.v_Setting_BolusRate;
            // firstReply must be the ProfilePacket kept in the step before.
            data = new BolusRateSettingView.BolusRateData((ProfilePacket) firstReply, (SettingsPacket) codec);
        } else if (codec instanceof StatusReportPacket) {
            // For QUICK_MENU_21 the kept ClockPacket joins this reply for the time screen;
            // otherwise, as for QUICK_MENU_22, the reply alone opens the user option screen.
            screen = reqKey.equals("QUICK_MENU_21") ? AppResources.Screen.v_Setting_Time : AppResources.Screen.v_Setting_UserOption;
            data = reqKey.equals("QUICK_MENU_21") ? new DeviceTimeView.DeviceTimeArgs((ClockPacket) firstReply, (StatusReportPacket) codec)
                    : new UserOptionSettingView.UserOptionData((StatusReportPacket) codec);
        }
        if (screen != null) {
            // The operation ends before the screen opens, and the screen opens only after the
            // waiting message is hidden.
            endOperation();
            final AppResources.Screen next = screen;
            final Object nextData = data;
            activity.hideMessage(() -> store.showScreenWithData(next, nextData, null, BaseScreen.Direction.IN_LEFT, null));
        }
    }

    private final PopupView.PopupActionListener popupCallback = (result, data) -> {
        // Results without a PopupIdProvider cannot be routed, so they end the running operation.
        if (data instanceof PopupIdProvider) {
            handlePopupResult(result, ((PopupIdProvider) data).getPopupId2(), (PopupIdProvider) data);
        } else {
            endOperation();
        }
    };

    /**
     * A confirmed step sends its command and waits for the reply; any other answer ends the
     * operation.
     */
    private void handlePopupResult(int result, String popupId, PopupIdProvider provider) {
        // Stays null unless a confirmed step sets it, and null ends the operation at the bottom.
        TaggedCodec command = null;
        switch (popupId) {
            case "ADD MENU":
                // result 1 means the list was confirmed; the index refers to addCandidates, which
                // was built in the same order as the list.
                if (result == 1 && provider instanceof ListSelectDialog.ListResult) {
                    quickItems.add(addCandidates.get(((ListSelectDialog.ListResult) provider).getIndex()));
                    saveQuickItems();
                }
                return;
            case "BASAL_TYPE":
                if (result == 1) {
                    // Sent under QUICK_MENU_16, so the reply reaches handleSettingResponse
                    // whichever type was chosen.
                    request("QUICK_MENU_16", new ValuePacket100(basalType));
                }
                return;
            case "CIR/CF":
                // The pump exchange ends once a choice is made, and firstReply still holds the
                // HistoryPacket.
                endOperation();
                int choice = provider instanceof ThreeButtonDialog.ThreeButtonResult ? ((ThreeButtonDialog.ThreeButtonResult) provider).getResult() : 0;
                // Choices 1 and -1 both open the screen, with the flag telling which set to edit;
                // 0 opens nothing.
                if (choice == 1 || choice == -1) {
                    store.showScreenWithData(AppResources.Screen.v_Setting_BolusCirCf_for_i, new CircfSettingView.CircfSettingState((HistoryPacket) firstReply, choice == 1),
                            null, BaseScreen.Direction.IN_LEFT, null);
                }
                return;
            case "DISCONNECT":
                if (result == 1) {
                    MainActivity.markUserActivity();
                    PumpManager.getInstance(context).disconnectAndReset();
                }
                return;
            case "SUSPEND_ON":
                // A declined dialog leaves command null, which ends the operation below.
                command = result == 1 ? new ValuePacket105() : null;
                break;
            case "SUSPEND_OFF":
                command = result == 1 ? new ValuePacket106() : null;
                break;
            case "TEMPORARY_BASAL_START":
                if (result == 1 && provider instanceof TempBasalDialogs.TempBasalValue) {
                    tempBasalRequest = (TempBasalDialogs.TempBasalValue) provider;
                    // A ratio of 100 % or no duration changes nothing: only a notice is shown.
                    if (tempBasalRequest.getRatio() == 100 || tempBasalRequest.getDuration() <= 0) {
                        OkCancelDialog.showWithCallback(activity, store, "START_TEMP_INCREASE_CANCEL", popupCallback, context.getString(R.string.str_132), null, context.getString(R.string.str_133));
                    } else {
                        // A ratio above 100 picks one message and any other ratio the other: 150
                        // gives str_130, 50 gives str_131.
                        String message = context.getString(R.string.str_129, context.getString(tempBasalRequest.getRatio() > 100 ? R.string.str_130 : R.string.str_131));
                        OkCancelDialog.showWithCallback(activity, store, "START_TEMP_INCREASE", popupCallback, message,
                                context.getString(R.string.str_024), context.getString(R.string.str_090));
                    }
                    // Returns early so the operation stays open for the next dialog's answer.
                    return;
                }
                break;
            case "START_TEMP_INCREASE":
                // Its PairPacket96 reply is handled in the TEMPORARY BASAL branch of
                // handleResponse.
                command = result == 1 ? new PairPacket96(tempBasalRequest.getRatio(), tempBasalRequest.getDuration()) : null;
                break;
            case "TEMPORARY_BASAL_STOP":
                if (result == 1) {
                    // Stopping asks a second time before anything is sent.
                    OkCancelDialog.showWithCallback(activity, store, "TEMPORARY_CANCEL", popupCallback, context.getString(R.string.str_135),
                            context.getString(R.string.str_024), context.getString(R.string.str_090));
                    return;
                }
                break;
            case "TEMPORARY_CANCEL":
                // Its ValuePacket98 reply ends the operation in handleResponse.
                command = result == 1 ? new ValuePacket98() : null;
                break;
        }
        // Ids without a case, such as START_TEMP_INCREASE_CANCEL, reach here with no command and
        // end the operation.
        if (command != null) {
            // reqKey and the listener stay in place so this command's reply is received.
            PumpManager.getInstance(context).sendCommand(command);
        } else {
            endOperation();
        }
    }
}
