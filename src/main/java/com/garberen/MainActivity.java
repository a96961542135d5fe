/*
 * Runs the app's whole UI in one activity with three layers. The home ViewPager comes first. Above
 * it, one screen at a time sits in main_content, always tagged "screen" and given a back stack
 * entry named after its MENU_FRAGMENT_TYPE. On top, overlay fragments stack in main_overlay.
 * Profiles are loaded into ARApplication's static fields at creation; the options menu lists them,
 * and picking one makes it active and stores its id in Settings. When a device screen ends its
 * enter animation, the activity gives it the profile's latest device of that type or opens the
 * device list. A notification intent that carries a reminder id opens that reminder.
 */
package com.garberen;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garberen.ble.lifesense.BleDevice;
import com.garberen.ble.lifesense.TypeConversion;
import com.garberen.data.LSPairing;
import com.garberen.data.Profile;
import com.garberen.data.Reminder;
import com.garberen.data.Settings;
import com.garberen.deviceFragments.AbstractDeviceFragment;
import com.garberen.deviceFragments.ArmPressureFragment;
import com.garberen.deviceFragments.FitbandFragment;
import com.garberen.deviceFragments.FootpodFragment;
import com.garberen.deviceFragments.OxygenFragment;
import com.garberen.deviceFragments.PressureFragment;
import com.garberen.deviceFragments.PulseFragment;
import com.garberen.deviceFragments.ScalesFragment;
import com.garberen.deviceList.DeviceListFragment;
import com.garberen.homeFragment.HomeFragmentPageFragment;
import com.garberen.homeFragment.HomeFragmentPagerAdatper;
import com.garberen.logFragment.LogFragment;
import com.garberen.logFragment.LogTableFragment;
import com.garberen.reminder.AlarmManagerHelper;
import com.garberen.reminder.ReminderFragment;

import de.zalterix.arival.R;
import de.zalterix.arival.kkBFASettings;

import lifesense.ble.commom.DeviceType;

/**
 * The app's one activity: the home pager, the profiles, and the screens opened from the home
 * tiles, with the overlays (help, memory list, band settings, device list) above them.
 */
public class MainActivity extends FragmentActivity implements
        AbstractDeviceFragment.OnDeviceFragmentAnimationListener,
        HomeFragmentPageFragment.OnHomePagedFragmentInteractionListener,
        EditProfileFragment.OnEditProfileFragmentInteractionListener,
        LogTableFragment.OnLogTableFragmentInteractionListener {

    /**
     * The screens of the app. The values are stored in the database, so they must not change.
     */
    public enum MENU_FRAGMENT_TYPE {
        HOME(0), SCALES(1), PULSE(2), PRESSURE(3), ARMPRESSURE(4), OXYGEN(5), FOOTPOD(6), FITBAND(7),
        LOG(8), REMINDER(9), SETTINGS(10), ABOUT(11), INFO(12);

        private final int value;

        MENU_FRAGMENT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Walks the values in order and returns the first whose number matches; a number with no
         * type, such as 13, gives null.
         */
        public static MENU_FRAGMENT_TYPE fromInt(int value) {
            for (MENU_FRAGMENT_TYPE type : values())
                if (type.value == value) return type;
            return null;
        }
    }

    /**
     * Intent extra key for the id of the reminder to open; showReminderOf reads it with -1 as the
     * default.
     */
    public static final String ALARM_REMINDER_MESSAGE = "de.zalterix.arival.ALARM_REMINDER_MESSAGE";

    /**
     * Every screen opened from home shares TAG_SCREEN, so findFragmentByTag(TAG_SCREEN) always
     * returns the current screen; the casts in the log callbacks and showReminderOf depend on that
     * screen being of the expected class.
     */
    private static final String TAG_SCREEN = "screen";
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_HELP = "help";
    private static final String TAG_MANUAL_LIST = "manualList";
    private static final String TAG_FITBAND_SETTINGS = "fitbandSettings";
    private static final String TAG_DEVICE_LIST = "deviceList";
    private static final String TAG_MENU = "menu";

    /**
     * Profile entries get MENU_FIRST_PROFILE plus their list index, so the profile at index 2 has
     * id 102. The fixed ids stay below 100 so that onOptionsItemSelected can tell the two groups
     * apart with a single >= test.
     */
    private static final int MENU_EDIT_PROFILE = 1;
    private static final int MENU_NEW_PROFILE = 2;
    private static final int MENU_SIDE = 3;
    private static final int MENU_FIRST_PROFILE = 100;

    private ViewPager mHomePager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LSPairing.getInstance().setMainActivity(this);

        mHomePager = (ViewPager) findViewById(R.id.main_home_pager);
        mHomePager.setAdapter(new HomeFragmentPagerAdatper(getSupportFragmentManager()));
        // Screens are the only fragments put on the back stack, so a count of 0 means the last
        // screen was popped; the pager then shows again and its data refreshes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) showHome();
            }
        });

        // Profiles are loaded here so that mActiveProfile is settled before onPostCreate decides
        // between the first-profile form and the reminder check.
        loadProfiles();
        AlarmManagerHelper.setAlarms(this);
    }

    /**
     * With no profile the form for the first one opens; the fragments have their views by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With no active profile the editor opens for a new profile, and its cancel button is
        // disabled because mActiveProfile is still null at that point.
        if (ARApplication.mActiveProfile == null) showProfileEditor(null);
        else showReminderOf(getIntent());
    }

    /**
     * A tapped reminder notification opens that reminder in the reminders' form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Until a first profile exists, a reminder intent is ignored here.
        if (ARApplication.mActiveProfile != null) showReminderOf(intent);
    }

    private void showReminderOf(Intent intent) {
        long id = intent.getLongExtra(ALARM_REMINDER_MESSAGE, -1);
        Reminder reminder = Reminder.load(id);
        // No reminder loads for the id, for example when the intent has no extra and -1 is used,
        // so the normal start is left as it is.
        if (reminder == null) return;
        // This opens the REMINDER screen and runs its transaction at once, so the
        // findFragmentByTag on the next line already returns the ReminderFragment.
        onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE.REMINDER);
        ReminderFragment fragment = (ReminderFragment) getSupportFragmentManager().findFragmentByTag(TAG_SCREEN);
        // Runs the reminder screen's pending child transactions before editReminder is called on
        // it.
        fragment.getChildFragmentManager().executePendingTransactions();
        fragment.editReminder(reminder);
    }

    /**
     * Loads all profiles and activates the one last active, else the first.
     */
    private void loadProfiles() {
        // The loop keeps the first profile and replaces it only with one whose id equals
        // lastActiveProfileID. With ids [3, 5, 7] and last id 5, the result is 5; with last id 9
        // it stays 3. An empty list leaves it null.
        ARApplication.mProfiles = Profile.loadProfilesFromDB();
        ARApplication.mActiveProfile = null;
        for (Profile profile : ARApplication.mProfiles) {
            if (profile.id == Settings.getInstance().lastActiveProfileID || ARApplication.mActiveProfile == null)
                ARApplication.mActiveProfile = profile;
        }
        // Per-profile settings are read only when some profile exists.
        if (ARApplication.mActiveProfile != null) kkBFASettings.getInstance().readSettingsFromDB(ARApplication.mActiveProfile.id);
    }

    /**
     * Makes the profile the active one, remembers it for the next start and shows its data.
     */
    private void activateProfile(Profile profile) {
        ARApplication.mActiveProfile = profile;
        kkBFASettings.getInstance().readSettingsFromDB(profile.id);
        // The id is written to the database so that loadProfiles picks this profile at the next
        // start.
        Settings.getInstance().lastActiveProfileID = profile.id;
        Settings.getInstance().writeSettingsToDB();
        // Rebuilding the menu moves the check mark to this profile.
        invalidateOptionsMenu();
        refreshHome();
    }

    private void refreshHome() {
        // The manager also holds screens and overlays, so only home pages are refreshed.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragmentPageFragment)
                ((HomeFragmentPageFragment) fragment).setLastEntryData();
        }
    }

    private void showHome() {
        mHomePager.setVisibility(View.VISIBLE);
        refreshHome();
    }

    /**
     * Opens the profile form: for the given profile, or for a new one when it is null. The
     * first profile cannot be cancelled.
     */
    private void showProfileEditor(Profile profile) {
        EditProfileFragment fragment = EditProfileFragment.newInstance();
        // The editor replaces main_content without a back stack entry; only closeProfileEditor
        // takes it away again.
        mHomePager.setVisibility(View.GONE);
        // commitNow attaches the fragment before setProfile and disableCancelButton are called on
        // it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment, TAG_PROFILE).commitNow();
        if (profile != null) fragment.setProfile(profile);
        // Cancel is disabled only while no profile is active, that is, for the first profile.
        fragment.disableCancelButton(ARApplication.mActiveProfile == null);
    }

    /**
     * The form still hides the keyboard after its callback, so it goes once that is done.
     */
    private void closeProfileEditor() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PROFILE);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        // The pager becomes visible at once, while the removal of the editor is still pending.
        showHome();
    }

    @Override
    public void onCreateNewProfile(Bundle profile_data) {
        // The new profile is saved and added to the list before it is activated, so the menu
        // rebuilt by activateProfile already lists it.
        Profile profile = Profile.setProfileDataFromBundle(new Profile(), profile_data);
        profile.saveToDB();
        ARApplication.mProfiles.add(profile);
        activateProfile(profile);
        closeProfileEditor();
    }

    @Override
    public void onSaveProfileChanges(Bundle profile_data, long id) {
        // Changes are applied in place to the profile with the matching id; if it is the active
        // profile, mActiveProfile is that same object and sees them too.
        for (Profile profile : ARApplication.mProfiles) {
            if (profile.id == id) Profile.setProfileDataFromBundle(profile, profile_data).saveToDB();
        }
        // Rebuilds the menu so a renamed profile shows its new name.
        invalidateOptionsMenu();
        closeProfileEditor();
    }

    @Override
    public void onCancelEditProfile() {
        closeProfileEditor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, which is the case before the first profile exists;
        // activateProfile's invalidateOptionsMenu builds it later.
        if (ARApplication.mActiveProfile == null) return false;
        menu.add(Menu.NONE, MENU_SIDE, Menu.NONE, R.string.menu_side).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_EDIT_PROFILE, Menu.NONE, R.string.menu_profile_edit);
        menu.add(Menu.NONE, MENU_NEW_PROFILE, Menu.NONE, R.string.menu_profile_new);
        for (int i = 0; i < ARApplication.mProfiles.size(); i++) {
            Profile profile = ARApplication.mProfiles.get(i);
            // The check compares object identity, not ids.
            menu.add(Menu.NONE, MENU_FIRST_PROFILE + i, Menu.NONE, profile.name)
                    .setCheckable(true).setChecked(profile == ARApplication.mActiveProfile);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles the side menu: it opens when no fragment tagged "menu" exists and closes
        // otherwise.
        if (id == MENU_SIDE) showMenu(getSupportFragmentManager().findFragmentByTag(TAG_MENU) == null);
        else if (id == MENU_EDIT_PROFILE) showProfileEditor(ARApplication.mActiveProfile);
        else if (id == MENU_NEW_PROFILE) showProfileEditor(null);
        else if (id >= MENU_FIRST_PROFILE) activateProfile(ARApplication.mProfiles.get(id - MENU_FIRST_PROFILE));
        else return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onHomePagedFragmentInteraction(int page, int id) {
        // Rows are home pages and columns are the four buttons, so page must be 0, 1 or 2. For
        // example, page 1 with imageButton3 gives i = 2, which is LOG. Page 2 has one tile, so
        // only imageButton1 does anything there.
        MENU_FRAGMENT_TYPE[][] tiles = {
                {MENU_FRAGMENT_TYPE.SCALES, MENU_FRAGMENT_TYPE.PULSE, MENU_FRAGMENT_TYPE.PRESSURE, MENU_FRAGMENT_TYPE.ARMPRESSURE},
                {MENU_FRAGMENT_TYPE.OXYGEN, MENU_FRAGMENT_TYPE.FOOTPOD, MENU_FRAGMENT_TYPE.LOG, MENU_FRAGMENT_TYPE.FITBAND},
                {MENU_FRAGMENT_TYPE.REMINDER}};
        int[] buttons = {R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4};
        for (int i = 0; i < buttons.length && i < tiles[page].length; i++) {
            if (buttons[i] == id) onHomePagedFragmentInteraction(tiles[page][i]);
        }
    }

    /**
     * Opens the screen of the type; device screens report the end of their enter animation.
     */
    public void onHomePagedFragmentInteraction(MENU_FRAGMENT_TYPE type) {
        // INFO opens the help overlay and leaves fragment null, and HOME matches no branch, so for
        // both the method returns before the screen is replaced.
        Fragment fragment = null;
        if (type == MENU_FRAGMENT_TYPE.SCALES) fragment = ScalesFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.PRESSURE) fragment = PressureFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.PULSE) fragment = PulseFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.ARMPRESSURE) fragment = ArmPressureFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.OXYGEN) fragment = OxygenFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.FOOTPOD) fragment = FootpodFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.FITBAND) fragment = FitbandFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.LOG) fragment = LogFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.REMINDER) fragment = new ReminderFragment();
        else if (type == MENU_FRAGMENT_TYPE.SETTINGS) fragment = SettingsFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.ABOUT) fragment = AboutFragment.newInstance();
        else if (type == MENU_FRAGMENT_TYPE.INFO) showHelpScreen(type);
        if (fragment == null) return;
        mHomePager.setVisibility(View.GONE);
        // Only an enter animation is set; exit and pop have none. The back stack entry's name is
        // the type's name, which onFragmentInAnimationInEnded compares against.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.screen_in, 0, 0, 0)
                .replace(R.id.main_content, fragment, TAG_SCREEN)
                .addToBackStack(type.name())
                .commit();
        // The transaction runs at once so callers such as showReminderOf can look up the new
        // screen right away.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onLogTableFragmentInteractionEditItem(long entryId) {
        ((LogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SCREEN)).editLogEntry(entryId);
    }

    @Override
    public void onLogTableFragmentInteractionDeleteItem(long entryId) {
        ((LogFragment) getSupportFragmentManager().findFragmentByTag(TAG_SCREEN)).deleteLogEntry(entryId);
    }

    /**
     * Gives null when no screen is open or the open screen is not a device screen.
     */
    private AbstractDeviceFragment currentDeviceFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SCREEN);
        return fragment instanceof AbstractDeviceFragment ? (AbstractDeviceFragment) fragment : null;
    }

    /**
     * A device screen is open: it reconnects to the profile's latest device of its type, else the
     * device list opens. A report of another type (the footpod's super class reports PULSE) is
     * not for the open screen.
     */
    @Override
    public void onFragmentInAnimationInEnded(MENU_FRAGMENT_TYPE fragmentType) {
        AbstractDeviceFragment fragment = currentDeviceFragment();
        FragmentManager fragments = getSupportFragmentManager();
        int screens = fragments.getBackStackEntryCount();
        // The top back stack entry names the open screen's type. For example, the footpod screen
        // is under "FOOTPOD", so a PULSE report from it fails this test and is ignored.
        if (fragment == null || ARApplication.mActiveProfile == null || screens == 0
                || !fragmentType.name().equals(fragments.getBackStackEntryAt(screens - 1).getName())) return;
        // latestDevices maps each screen type to the address last used on it; null means none is
        // stored yet.
        String address = ARApplication.mActiveProfile.latestDevices.get(fragmentType);
        if (address == null) {
            showDeviceList(fragmentType);
        } else if (fragment instanceof ScalesFragment) {
            // Scales-type screens get a BleDevice wrapper rather than a system device:
            // WEIGHT_SCALE when the type is SCALES, BLOOD_PRESSURE for any other type that reaches
            // this branch.
            DeviceType deviceType = fragmentType == MENU_FRAGMENT_TYPE.SCALES ? DeviceType.WEIGHT_SCALE : DeviceType.BLOOD_PRESSURE;
            ((ScalesFragment) fragment).setDevice(new BleDevice(null, address, new TypeConversion().enumToInteger(deviceType), null));
        } else {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Every other device screen gets the system's BluetoothDevice for the stored address.
            fragment.setDevice(manager.getAdapter().getRemoteDevice(address));
        }
    }

    /**
     * Back closes the overlay on top first, as its cancel button or a tap on it does; the screen
     * under it stays. The side menu has neither and is closed.
     */
    @Override
    public void onBackPressed() {
        ViewGroup overlays = (ViewGroup) findViewById(R.id.main_overlay);
        if (overlays.getChildCount() == 0) {
            // With no overlay, the normal back pops the screen; if it was the last one, the back
            // stack listener brings home back.
            super.onBackPressed();
            return;
        }
        // Children added later are drawn on top, so the last child is the topmost overlay.
        View top = overlays.getChildAt(overlays.getChildCount() - 1);
        for (int cancel : new int[] {R.id.device_list_btn_cancel, R.id.manual_list_btn_cancel, R.id.edit_fitband_btn_cancel}) {
            // The top view is replaced by the first of the cancel buttons found inside it. Once
            // top is a button, later searches can only find the button itself. For example, in the
            // device list, top becomes device_list_btn_cancel.
            if (top.findViewById(cancel) != null) top = top.findViewById(cancel);
        }
        // performClick returns true only when a click listener ran. Otherwise the side menu is
        // removed, which does nothing if it is not shown.
        if (!top.performClick()) showMenu(false);
    }

    private void showOverlay(Fragment fragment, String tag) {
        // commitNow creates the overlay's view before its setter is called, as in showHelpScreen,
        // showManualListScreen and showFitbandSettingsScreen.
        getSupportFragmentManager().beginTransaction().add(R.id.main_overlay, fragment, tag).commitNow();
    }

    private void hideOverlay(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }

    /**
     * Shows or hides the side menu.
     */
    public void showMenu(boolean show) {
        // Removing first keeps at most one side menu; with show false, only the removal happens.
        hideOverlay(TAG_MENU);
        if (show) showOverlay(new GlobalSubmenuFragment(), TAG_MENU);
    }

    public void showDeviceList(MENU_FRAGMENT_TYPE type) {
        hideOverlay(TAG_DEVICE_LIST);
        // Any list already shown is replaced. The current device screen is passed in and may be
        // null.
        showOverlay(DeviceListFragment.newInstance(type, currentDeviceFragment()), TAG_DEVICE_LIST);
    }

    /**
     * Hides the device list; showing it again needs showDeviceList.
     */
    public void showDeviceListView(boolean show) {
        // Passing true does nothing.
        if (!show) hideOverlay(TAG_DEVICE_LIST);
    }

    public void showHelpScreen(MENU_FRAGMENT_TYPE type) {
        HelpFragment fragment = new HelpFragment();
        showOverlay(fragment, TAG_HELP);
        // setType comes after the commitNow in showOverlay, so the fragment is already attached.
        fragment.setType(type);
    }

    public void hideHelpScreen() {
        hideOverlay(TAG_HELP);
    }

    public void showManualListScreen(ScalesFragment scales, PressureFragment pressure) {
        ManualListFragment fragment = ManualListFragment.newInstance();
        showOverlay(fragment, TAG_MANUAL_LIST);
        fragment.reset(scales, pressure);
    }

    public void hideManualListScreen() {
        hideOverlay(TAG_MANUAL_LIST);
    }

    public void showFitbandSettingsScreen(FitbandFragment fitbandFragment) {
        EditFitbandFragment fragment = EditFitbandFragment.newInstance();
        showOverlay(fragment, TAG_FITBAND_SETTINGS);
        fragment.setProfileAndFBFragment(ARApplication.mActiveProfile, fitbandFragment);
    }

    public void hideFitbandSettingsScreen() {
        hideOverlay(TAG_FITBAND_SETTINGS);
    }
}
