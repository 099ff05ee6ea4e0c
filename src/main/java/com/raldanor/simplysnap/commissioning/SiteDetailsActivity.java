/*
 * Runs the site details screen, where the lights of the current site are listed, shown as map
 * markers, added by QR scan or by hand, edited, renamed, deleted and exported. The site and the
 * light being edited are held in mApplicationState. Changes to a light are written back through
 * storeState and mirrored in the markers, the list adapter and the search suggestions. The screen
 * moves among four scenes by animated transitions: list normal, list collapsed, light details
 * normal and light details collapsed. Handlers branch on mCurrentScene, which moves to
 * mTargetScene only when a transition ends. Adding a light runs from a scanner result through
 * setupLightAddition, then ends with Done, Scan Next or Cancel.
 */
package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.AutoTransition;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MapboxTileLayer;
import com.mapbox.mapboxsdk.tileprovider.tilesource.TileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives the rename dialog's confirm callback. mApplicationState, mTaskFragment, the scan
 * request codes and several dialog helpers are inherited members used here.
 */
public class SiteDetailsActivity extends BaseActivity implements RenameLightDialogFragment.RenameLightDialogFragmentListener {

    private static final String TAG = SiteDetailsActivity.class.getSimpleName();

    // Scene identifiers
    private static final int SCENE_LIGHT_LIST_NORMAL = 0;
    /**
     * The scene ids are compared against mCurrentScene and mTargetScene. mTargetScene uses -1 to
     * mean no pending target, so scene ids must stay distinct from -1.
     */
    private static final int SCENE_LIGHT_LIST_COLLAPSED = 1;
    private static final int SCENE_LIGHT_DETAILS_NORMAL = 2;
    private static final int SCENE_LIGHT_DETAILS_COLLAPSED = 3;
    /**
     * Milliseconds, applied through setDuration to each scene TransitionSet. Every set has two
     * children played in sequence, so a full scene change takes about 2 × 200 = 400 ms.
     */
    private static final int SCENE_TRANSITION_DURATION = 200;

    /**
     * Assigned from mApplicationState.mCurrentSiteData in onCreate, so both names refer to one
     * object. Deleting through one and adding through the other change the same light list.
     */
    private SiteData mSiteData;
    private ViewGroup mSiteDetailsTransitionRoot;
    private LinearLayout mLightDetailsLinearLayout;
    private LinearLayout mLightDetailsTitleBar;
    private LinearLayout mLightDetailsBody;
    private LinearLayout mLightSearchBarLinearLayout;
    private TextView mCollapsedLightListRestoreTextView;
    private ImageView mLightImageView;
    private TextView mLightNameTextView;
    private TextView mLightDescriptionTextView;
    private TextView mLightDetailsExportErrorTextView;
    private TextView mLightDetailsExportErrorLabelTextView;
    private Spinner mControllerTypeSpinner;
    /**
     * Position 0 is the selection used for an empty controller type. Unknown types are appended at
     * run time by getControllerTypePosition.
     */
    private ArrayAdapter<CharSequence> mControllerTypes;
    private EditText mMacAddressEditText;
    private TextView mLatitudeTextView;
    private TextView mLongitudeTextView;

    private ImageView mLightDetailsDeleteImageView;
    private TextView mLightDetailsDeleteTextView;
    private ImageView mLightDetailsExportImageView;
    private TextView mLightDetailsExportTextView;
    private ImageView mLightDetailsRenameImageView;
    private TextView mLightDetailsRenameTextView;

    private Button mLightDetailsRescanButton;
    private Button mLightDetailsCancelButton;
    private Button mLightDetailsSaveButton;
    private Button mLightDetailsOkButton;
    private Button mLightDetailsScanNextButton;
    private Button mLightDetailsDoneButton;

    private FloatingActionButton mAddFab;
    private FloatingActionButton mExportFab;
    private TextView mAddFabTextView;
    private TextView mExportFabTextView;

    private MapView mMapView;
    private MyMapViewListener mMapViewListener;
    private DraggableMarker mDraggableMarker; // the marker to be moved around
    private Marker mGhostMarker; // marks an existing light's original location while it is being moved
    private Marker mExportedMarker; // marks the current light once it has been exported
    private Marker mCurrentMarker; // the marker of the light being edited
    ArrayList<Marker> mMarkers; // all the light markers drawn on the map

    private MyTransitionListener mTransitionListener;
    private MyDetailsBarListener mDetailsBarListener;
    /**
     * Holds light names only and is rebuilt from scratch by updateSearchTerms. A chosen suggestion
     * is matched back to its light by name.
     */
    private ArrayAdapter<String> mSearchableLightNames;

    private ListItemOnClickListener mListItemOnClickListener;
    private RecyclerView.LayoutManager mLightListLayoutManager;
    private RecyclerView.Adapter mLightList2Adapter;
    private RecyclerViewHeightLimited mLightListRecyclerView;

    private int mCurrentLightPosition;

    /**
     * True while the export FAB and both FAB labels are shown. It decides whether a tap on the add
     * FAB expands the menu or launches the scanner, and which icon that FAB shows.
     */
    boolean mFabMenuExpanded;
    /**
     * True from setupLightAddition until returnFromLightDetails. While set, the form describes a
     * light that is not yet in mSiteData: delete and export are ignored, rename edits only the
     * form, and map drags move the draggable marker even though mCurrentMarker is null.
     */
    private boolean mInLightAddMode;

    private int mCurrentScene;
    /**
     * Set at the start of each transitionTo method before that method checks the starting scene,
     * and reset to -1 by the transition listener.
     */
    private int mTargetScene;
    /**
     * Records which list scene, normal or collapsed, was chosen last, so returnFromLightDetails
     * can go back to it. Only the two list transition methods write it.
     */
    private boolean mLastLightListNormal;

    /*
     *************************************************************************
     *  "lifecycle" functions
     *************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_details);

        // Defaults are set before any view setup. setupLightList reads mListItemOnClickListener,
        // and setupFabs reads mFabMenuExpanded through updateAddFabIcon.
        mListItemOnClickListener = new ListItemOnClickListener();
        mCurrentLightPosition = 0;
        mFabMenuExpanded = false;
        mInLightAddMode = false;
        mCurrentScene = SCENE_LIGHT_LIST_NORMAL;
        mTargetScene = -1;
        mLastLightListNormal = true;

        // The current site must already be set in the shared state when this activity starts. Its
        // name is used for the log entry and the action bar title.
        mSiteData = mApplicationState.mCurrentSiteData;
        Logger.logEvent(this, TAG, "SiteDetailsActivity started for site: " + mSiteData.mSiteName + ".");

        setupActionBar(mSiteData.mSiteName, false);

        // If we've arrived here with an empty siteData, then draw the "No Lights Yet" screen
        if (mSiteData.mLightData.size() == 0) { setupNoLightsView(); }

        mSiteDetailsTransitionRoot = (ViewGroup) findViewById(R.id.siteDetailsTransitionRoot);
        mLightDetailsLinearLayout = (LinearLayout) findViewById(R.id.lightDetailsLayout);
        mLightDetailsTitleBar =  (LinearLayout) findViewById(R.id.lightDetailsTitleBar);
        mLightDetailsBody = (LinearLayout) findViewById(R.id.lightDetailsBody);
        mCollapsedLightListRestoreTextView = (TextView) findViewById(R.id.collapsedLightListRestoreTextView);
        mLightSearchBarLinearLayout = (LinearLayout) findViewById(R.id.lightSearchBarLinearLayout);

        // In the normal list scene the restore text uses the list background color. The list
        // transitions switch it between this color and a text color.
        mCollapsedLightListRestoreTextView.setTextColor(getResources().getColor(R.color.list_background));

        String[] ctrlTypes = getResources().getStringArray(R.array.controller_types_array);
        // The resource array is copied into a new ArrayList. An adapter over the fixed-size list
        // from Arrays.asList would throw on add, and getControllerTypePosition needs add to append
        // unknown types.
        mControllerTypes = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new ArrayList<CharSequence>(Arrays.asList(ctrlTypes)));
        mControllerTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Get references to the lightDetailsContainer's elements for use later
        mLightImageView = (ImageView) mLightDetailsLinearLayout.findViewById(R.id.lightListBulbImageView);
        mLightNameTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightNameTextView);
        mLightDescriptionTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDescriptionTextView);
        mLightDetailsExportErrorLabelTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsExportErrorLabelTextView);
        mLightDetailsExportErrorTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsExportErrorTextView);

        mControllerTypeSpinner = (Spinner) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsControllerTypeSpinner);
        // The spinner holds this adapter for the life of the activity, so any type appended later
        // becomes selectable at once.
        mControllerTypeSpinner.setAdapter(mControllerTypes);
        mMacAddressEditText = (EditText) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsMacAddressEditText);
        mLatitudeTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsLatitudeTextView);
        mLongitudeTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsLongitudeTextView);

        mLightDetailsDeleteImageView = (ImageView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsDeleteButton);
        mLightDetailsDeleteTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsDeleteButtonText);
        mLightDetailsExportImageView = (ImageView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsExportButton);
        mLightDetailsExportTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsExportButtonText);
        mLightDetailsRenameImageView = (ImageView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsRenameButton);
        mLightDetailsRenameTextView = (TextView) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsRenameButtonText);

        mLightDetailsRescanButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsRescanButton);
        mLightDetailsCancelButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsCancelButton);
        mLightDetailsSaveButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsSaveButton);
        mLightDetailsScanNextButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsScanNextButton);
        mLightDetailsDoneButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsDoneButton);
        mLightDetailsOkButton = (Button) mLightDetailsLinearLayout.findViewById(R.id.lightDetailsOkButton);

        // The listener objects are built before the setup calls below attach them to the views.
        mMapViewListener = new MyMapViewListener();
        mTransitionListener = new MyTransitionListener();
        mDetailsBarListener = new MyDetailsBarListener();

        // Setup listeners
        LinearLayout detailsBar = (LinearLayout) findViewById(R.id.lightDetailsTitleBar);
        // A tap on the details title bar toggles between the details normal and details collapsed
        // scenes.
        detailsBar.setOnClickListener(mDetailsBarListener);
        // The search field gets the same background and select-all setting again in setupSearch.
        // clearFocus drops any focus the field gets when the layout is inflated.
        AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.lightSearchAutoCompleteTextView);
        searchField.setBackgroundResource(R.drawable.search_textfield);
        searchField.setSelectAllOnFocus(true);
        searchField.clearFocus();

        // Order matters. setupLightList needs the list click listener. setupMap builds mMarkers
        // and the three helper markers that the handlers in setupLightDetails and the search
        // selection use later. setupFabs assigns mAddFab, which updateAddFabIcon and the
        // transitions read.
        setupLightList();
        setupMap();
        setupLightDetails();
        setupBottomRestoreButton();
        setupSearch();
        setupFabs();
    }

    /**
     * The zoom level is saved so the next setupMap can fall back to it when the padded bounding
     * box of the lights is not valid.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Record the current zoom level
        mApplicationState.mCurrentMapZoomLevel = mMapView.getZoomLevel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the whole light list in case its data changed
        if (mLightList2Adapter != null) { mLightList2Adapter.notifyDataSetChanged(); }
    }

    // Handle the case when the hardware Back button is pressed
    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-change check as the inherited return hook below.
        onReturnRequested();
    }

    @Override
    protected void onReturnRequested() {
        // Check the light details. If they have changed, put up the dialog
        boolean closing = false;

        // A dialog appears when the form differs from the open light or when a light is being
        // added. Otherwise the screen closes. For example, dragging the marker of an edited light
        // rewrites the latitude text, so unsavedLightDetails returns true and Back asks first. In
        // add mode the current light is normally null, because launchScannerActivity(false)
        // cleared it.
        if (mApplicationState.mCurrentLightData != null) {
            if (unsavedLightDetails(mApplicationState.mCurrentLightData)) {
                showUnsavedLightDialog();
            } else if (mInLightAddMode) {
                showUnsavedLightDialog();
            } else {
                closing = true;
            }
        } else if (mInLightAddMode) {
            showUnsavedLightDialog();
        } else {
            closing = true;
        }

        // When the screen closes, the shared current light is cleared before finish, as the
        // dialog's Yes button also does.
        if (closing) {
            mApplicationState.mCurrentLightData = null;
            finish();
        }
    }

    /*
     *************************************************************************
     *  Scanner functions
     *************************************************************************
     */

    private void launchScannerActivity(boolean rescan){
        // A first scan clears the current light because its result starts a new light. A rescan
        // keeps the current light so that the returned values fill its form.
        if (!rescan) {
            mApplicationState.mCurrentLightData = null;
        }

        Intent intent = new Intent(getBaseContext(), CaptureActivity.class);

        // The request code is sent both as an extra and to startActivityForResult.
        // onActivityResult uses it to tell a first scan from a rescan.
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

        // Inject an alternative "photo" to use for scanning during Espresso runs - for Site Details Activity
        TextView injectEditText = (TextView) findViewById(R.id.injectScanImageTextView);
        // The file name comes from a text view in the layout. An empty text sends no extra, so the
        // scanner behaves normally.
        String injectFile = injectEditText.getText().toString();
        if (!injectFile.equals("")) {
            Log.d("ESPRESSO", "Starting scan with injected image: " + injectFile);
            intent.putExtra("INJECTED_IMAGE_FILE", injectFile);
        }

        String promptSuffix = " Light QR code\u00AE";

        if (!rescan) {
            intent.putExtra("PROMPT_MESSAGE", "Scan" + promptSuffix);
            intent.putExtra("REQUEST_CODE", SCAN_LIGHTING_QR_CODE);
            // A scan is started only here and in the rescan branch below. Both return through
            // onActivityResult.
            startActivityForResult(intent, SCAN_LIGHTING_QR_CODE);
        } else {
            intent.putExtra("PROMPT_MESSAGE", "Rescan" + promptSuffix);
            intent.putExtra("REQUEST_CODE", RESCAN_LIGHTING_QR_CODE);
            startActivityForResult(intent, RESCAN_LIGHTING_QR_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SCAN_LIGHTING_QR_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // The scanner returned either a manual entry or a scanned code
                // Launch the Light Details page either way
                tearDownNoLightsView();

                // getBooleanExtra defaults to true, so a result with no MANUAL flag counts as
                // manual entry. Manual entry passes an empty MAC and an empty controller type, and
                // getControllerTypePosition maps the empty type to position 0.
                if (intent.getBooleanExtra("MANUAL", true)) {
                    setupLightAddition("", "");
                }
                else {
                    String mac = intent.getStringExtra("MAC_ADDRESS");
                    String ctlr = intent.getStringExtra("CONTROLLER_TYPE");
                    setupLightAddition(mac, ctlr);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled first scan still runs returnFromLightDetails. That clears add mode,
                // restores the remembered list scene and shows the empty hint again if the site
                // has no lights. After Scan Next has saved a light, cancelling the next scan
                // closes the details panel this way.
                returnFromLightDetails();
            }
        } else if (requestCode == RESCAN_LIGHTING_QR_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // The scanner returned either a manual entry or a scanned code
                // Change the displayed MAC and Controller Type if scanned; leave alone if manual
                if (!intent.getBooleanExtra("MANUAL", true)) {
                    // A rescan changes only the form. The light's data changes only when Save is
                    // pressed, and until then unsavedLightDetails reports a difference if the
                    // scanned values differ.
                    String mac = intent.getStringExtra("MAC_ADDRESS");
                    String ctlr = intent.getStringExtra("CONTROLLER_TYPE");
                    mMacAddressEditText.setText(mac);
                    // A controller type from the scan that the spinner does not know is appended
                    // before it is selected.
                    mControllerTypeSpinner.setSelection(getControllerTypePosition(ctlr));
                }
            }
        }
    }

    /*
     *************************************************************************
     *  Zero Lights screen setup and tear-down functions
     *************************************************************************
     */

    private void setupNoLightsView() {
        // Shows the hint image and hides the map-and-list container. tearDownNoLightsView reverses
        // both. onCreate and returnFromLightDetails call this whenever the site has zero lights.
        ImageView noLightsImageView = (ImageView) findViewById(R.id.noLightsHintImageView);
        noLightsImageView.setVisibility(View.VISIBLE);
        LinearLayout siteDetailsLayout = (LinearLayout) findViewById(R.id.siteDetailsMapListLinearLayout);
        siteDetailsLayout.setVisibility(View.GONE);
    }

    private void tearDownNoLightsView() {
        ImageView noLightsImageView = (ImageView) findViewById(R.id.noLightsHintImageView);
        noLightsImageView.setVisibility(View.GONE);
        LinearLayout siteDetailsLayout = (LinearLayout) findViewById(R.id.siteDetailsMapListLinearLayout);
        siteDetailsLayout.setVisibility(View.VISIBLE);
    }

    /*
     *************************************************************************
     *  Dialog-related functions
     *************************************************************************
     */

    private void showDeleteLightDialog(String origName) {
        // setCancelable(false) means only Yes or No can close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder
                .setMessage("Are you sure you want to delete light " + origName + "?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first marker whose title equals the current light's name is removed
                        // from both mMarkers and the map. The lookup reads
                        // mApplicationState.mCurrentLightData, which returnFromLightDetails later
                        // clears, so the steps must stay in this order.
                        Marker deleteMarker = null;

                        // Clean up the markers
                        for (Marker marker : mMarkers) {
                            if (mApplicationState.mCurrentLightData.mLightName.equals(marker.getTitle())) {
                                deleteMarker = marker;
                                break;
                            }
                        }
                        if (deleteMarker != null) {
                            mMarkers.remove(deleteMarker);
                            mMapView.removeMarker(deleteMarker);
                            mMapView.invalidate();
                        }

                        // Clean up the rest
                        Logger.logEvent(SiteDetailsActivity.this, TAG,
                                "Deleted light: " + mApplicationState.mCurrentLightData.mLightName + ".");
                        // The int returned by deleteLight is used as the removed row's position,
                        // so only that row animates out. returnFromLightDetails runs last because
                        // it nulls the current light that the lines above read.
                        int position = mSiteData.deleteLight(mApplicationState.mCurrentLightData);
                        mLightList2Adapter.notifyItemRemoved(position);
                        mApplicationState.storeState();
                        updateSearchTerms();
                        returnFromLightDetails();
                    }
                })
                .create().show();
    }

    private void showExportLightDialog(final LightData lightData) {
        // lightData is final so the anonymous listener can capture it. The dialog exports that
        // object, not the form.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle("Export Light")
                .setMessage(getString(R.string.dialog_msg_confirm_export_light))
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Export", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.logEvent(SiteDetailsActivity.this, TAG, "Exporting single light: " + lightData.mLightName);
                        // The task receives the whole site, this one light, and the default
                        // address, user name and password held by the data manager. Its result is
                        // handled in onExportFinished, which reads mLightExported and
                        // mLightExportErrorMessage from the light data.
                        mTaskFragment.startTask(mApplicationState.mCurrentSiteData, lightData,
                                mApplicationState.mDataManager.mDefaultSimplySnapIpAddress,
                                mApplicationState.mDataManager.mDefaultSimplySnapUserName,
                                mApplicationState.mDataManager.mDefaultSimplySnapPassword);
                    }
                })
                .create().show();
    }

    @Override
    public void onExportFinished() {
        Logger.logEvent(this, TAG, "Export task completed.");
        mApplicationState.storeState();
        String errMsg = "";

        if (mApplicationState.mCurrentLightData != null) {
            // Exported lights get the grey bulb and others the orange one. The error branch below
            // may replace the orange bulb with the error image.
            mLightImageView.setImageResource(mApplicationState.mCurrentLightData.mLightExported ? R.drawable.bulb_grey : R.drawable.bulb_orange);
            if (mApplicationState.mCurrentLightData.mLightExported) {
                mLightDetailsExportImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_export_grey));
                mLightDetailsExportTextView.setTextColor(getResources().getColor(R.color.icons_inactive));
                mLightDetailsRenameImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rename_grey));
                mLightDetailsRenameTextView.setTextColor(getResources().getColor(R.color.icons_inactive));

                mLightDetailsRescanButton.setVisibility(View.INVISIBLE);
                mLightDetailsCancelButton.setVisibility(View.GONE);
                mLightDetailsSaveButton.setVisibility(View.GONE);
                mLightDetailsOkButton.setVisibility(View.VISIBLE);

                // An exported light becomes read-only: the MAC field and spinner are disabled,
                // Save and Cancel give way to Ok, and rename and export turn grey.
                // setupLightForEditing already moved mExportedMarker to this light's point, so
                // only its image changes here, while the draggable and ghost markers are hidden.
                mMacAddressEditText.setFocusable(false);
                mMacAddressEditText.setFocusableInTouchMode(false);
                mMacAddressEditText.setEnabled(false);
                mMacAddressEditText.setCursorVisible(false);

                mControllerTypeSpinner.setEnabled(false);

                mDraggableMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
                mGhostMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
                mExportedMarker.setMarker(getResources().getDrawable(R.drawable.map_marker_current_exported));
            } else {
                // A failed export is shown only when it left a message. An empty message leaves
                // the form as it was.
                errMsg = mApplicationState.mCurrentLightData.mLightExportErrorMessage;
                if (errMsg.length() > 0) {
                    mLightDetailsExportErrorTextView.setText(errMsg);

                    // Show the error and the error image
                    mLightDetailsExportErrorTextView.setVisibility(View.VISIBLE);
                    mLightDetailsExportErrorLabelTextView.setVisibility(View.VISIBLE);
                    mLightImageView.setImageResource(R.drawable.upload_error);
                }
            }
        } else {
            // Set marker for all lights
            boolean errored;
            for (Marker marker : mMarkers) {
                // The cast to LightData holds because setupMap and saveNewLightData attach each
                // marker's LightData before adding it to mMarkers.
                errored = (((LightData)marker.getRelatedObject()).mLightExportErrorMessage.length() > 0);
                marker.setMarker(getResources().getDrawable(errored ? R.drawable.red_marker : R.drawable.orange_marker));
            }
        }
        mLightList2Adapter.notifyDataSetChanged();
        // Passing true skips the AutoTransition, so the menu folds at once.
        if (mSiteData.getNumUnexportedLights() == 0) { collapseFabMenu(true); }
    }

    private void showRenameLightDialog(String name, String description) {
        // The dialog gets the site and the original name and description. Its result arrives in
        // onRenameLightDialogConfirm, because this activity is the dialog's listener.
        RenameLightDialogFragment renameDialog = new RenameLightDialogFragment();
        renameDialog.setSiteData(mApplicationState.mCurrentSiteData);
        renameDialog.setOrigLightItems(name, description);
        renameDialog.setCancelable(false);
        Logger.logEvent(this, TAG, "Showing rename light dialog for light: " + name + ".");
        renameDialog.show(getFragmentManager(), "renameLight");
    }

    @Override
    public void onRenameLightDialogConfirm(RenameLightDialogFragment dialogFragment) {
        // The new values are read from the dialog's own EditTexts. The form's title texts change
        // in both modes, and in add mode they are the only record of the name until
        // saveNewLightData copies them.
        Dialog dialog = dialogFragment.getDialog();
        EditText nameEditText = (EditText) dialog.findViewById(R.id.lightRenameEditText);
        String newName = nameEditText.getText().toString();
        EditText descriptionEditText = (EditText) dialog.findViewById(R.id.lightDescriptionEditText);
        String newDesc = descriptionEditText.getText().toString();

        Logger.logEvent(this, TAG, "Renaming light to: " + newName + ".");

        mLightNameTextView.setText(newName);
        mLightDescriptionTextView.setText(newDesc);

        // When editing, the rename goes straight into the light and is stored, so
        // unsavedLightDetails, which ignores name and description, still reports no change. The
        // marker title must follow the name because deletion and setupLightForEditing match
        // markers to lights by title.
        if (!mInLightAddMode) {
            mApplicationState.mCurrentLightData.mLightName = newName;
            mApplicationState.mCurrentLightData.mLightDescription = newDesc;
            updateSearchTerms();
            mCurrentMarker.setTitle(mApplicationState.mCurrentLightData.mLightName);
            mLightList2Adapter.notifyDataSetChanged();
            mApplicationState.storeState();
        }
    }

    private void showUnsavedLightExportDialog() {
        // Shown in place of the export dialog when the form differs from the stored light. The
        // export is given the light data object, so unsaved form values would not be sent.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        Logger.logEvent(this, TAG, "Showing unsaved light export dialog.");

        builder
                .setMessage(getResources().getString(R.string.dialog_msg_unsaved_export))
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    private void showUnsavedLightDialog() {
        // Yes drops the current light and finishes the activity, discarding the form. No only
        // closes the dialog and leaves the form open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        Logger.logEvent(this, TAG, "Showing unsaved light dialog.");

        builder
            .setMessage(getResources().getString(R.string.dialog_msg_unsaved_light))
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mApplicationState.mCurrentLightData = null;
                    finish();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            })
            .create().show();
    }

    private void showBadMacAddressDialog() {
        // Reached when no other light holds the MAC but checkMacFormat rejects it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        Logger.logEvent(this, TAG, "Showing bad MAC address dialog.");

        builder
                .setMessage(getResources().getString(R.string.dialog_msg_invalid_mac))
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    private void showDuplicateMacAddressDialog(String dupName) {
        // dupName is the name of the first other light found with the same MAC, ignoring case.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        Logger.logEvent(this, TAG, "Showing duplicate MAC address dialog.");

        builder
                .setMessage("The following light already has that MAC address: " + dupName)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    /*
     *************************************************************************
     *  FAB-related functions
     *************************************************************************
     */

    public void onAddLightClicked(View v) {
        // Two taps: the first expands the FAB menu, and the second, with the menu open, starts a
        // new scan. The list collapses first only when some light is still unexported. For
        // example, if every light is exported, the menu opens over the normal list scene.
        if (mFabMenuExpanded) {
            Logger.logEvent(this, TAG, "Launching scanner to add new light.");
            launchScannerActivity(false);
        } else {
            if (mSiteData.getNumUnexportedLights() != 0) {
                transitionToLightListCollapsedScene();
            }
            expandFabMenu();
        }
    }

    public void onExportLightsClicked(View v) {
        // Both dialogs are inherited helpers. The count of unexported lights decides which one
        // appears.
        if (mSiteData.getNumUnexportedLights() > 0) {
            showExportLightsDialog(mSiteData);
        } else {
            showNoUnexportedLightsDialog(mSiteData.mSiteName);
        }
    }

    /*
     *************************************************************************
     *  Editing-related functions
     *************************************************************************
     */

    private boolean checkMacFormat(String mac) {
        // Matches exactly six hex digits in either case with no separators. "0a1B2c" passes, while
        // "0a1b2" and "0a:1b:2c" fail. The pattern is compiled on each call.
        Pattern pattern = Pattern.compile("^([0-9a-fA-F]{6})$");
        Matcher matcher = pattern.matcher(mac);
        return matcher.matches();
    }

    private LightData checkUniqueMac(String mac, LightData currentLight) {
        // Comparison ignores case, so "AABBCC" clashes with a stored "aabbcc". currentLight is
        // skipped by reference so that an edited light does not clash with itself. Passing null
        // checks against every light, as Done and Scan Next do. Returns the first clashing light,
        // or null.
        String lcMac = new String(mac).toLowerCase();

        for (LightData data : mSiteData.mLightData) {
            if (data != currentLight) {
                if (lcMac.equals(new String(data.mLightMacAddress).toLowerCase())) { return data; }
            }
        }
        return null;
    }

    private boolean unsavedLightDetails(LightData origData) {
        // Only controller type, MAC, latitude and longitude are compared. The coordinate texts are
        // written with Double.toString, and parseDouble returns the same double, so an untouched
        // form compares exactly equal.
        if (!origData.mLightControllerType.equals((String) mControllerTypeSpinner.getSelectedItem())) { return true; }
        if (!origData.mLightMacAddress.equals(mMacAddressEditText.getText().toString())) { return true; }
        if (origData.mLightLatitude != Double.parseDouble(mLatitudeTextView.getText().toString())) { return true; }
        if (origData.mLightLongitude != Double.parseDouble(mLongitudeTextView.getText().toString())) { return true; }
        return false;
    }

    private void loadFormFromLightData(LightData lightData) {

        // Exported takes priority over error, and error over plain. A light marked exported that
        // still has an error message gets the grey bulb, yet the error text below is still shown,
        // because that check looks only at the message.
        if (lightData.mLightExported) {
            mLightImageView.setImageResource(R.drawable.bulb_grey);
        } else {
            if (lightData.mLightExportErrorMessage.length() > 0) {
                mLightImageView.setImageResource(R.drawable.upload_error);
            } else {
                mLightImageView.setImageResource(R.drawable.bulb_orange);
            }
        }

        if (lightData.mLightExportErrorMessage.length() > 0) {
            mLightDetailsExportErrorTextView.setText(lightData.mLightExportErrorMessage);
            mLightDetailsExportErrorTextView.setVisibility(View.VISIBLE);
            mLightDetailsExportErrorLabelTextView.setVisibility(View.VISIBLE);
        } else {
            mLightDetailsExportErrorTextView.setVisibility(View.GONE);
            mLightDetailsExportErrorLabelTextView.setVisibility(View.GONE);
        }

        mLightNameTextView.setText(lightData.mLightName);
        mLightDescriptionTextView.setText(lightData.mLightDescription);
        mControllerTypeSpinner.setSelection(getControllerTypePosition(lightData.mLightControllerType));
        mMacAddressEditText.setText(lightData.mLightMacAddress);
        mLatitudeTextView.setText(Double.toString(lightData.mLightLatitude));
        mLongitudeTextView.setText(Double.toString(lightData.mLightLongitude));
    }

    private void saveFormToLightData(LightData lightData) {
        // Overwrites all six fields of the given light from the form. The coordinates are parsed
        // from texts last written by loadFormFromLightData, setupLightAddition or a marker drag.
        lightData.mLightName = mLightNameTextView.getText().toString();
        lightData.mLightDescription = mLightDescriptionTextView.getText().toString();
        lightData.mLightControllerType = (String) mControllerTypeSpinner.getSelectedItem();
        lightData.mLightMacAddress = mMacAddressEditText.getText().toString();
        lightData.mLightLatitude = Double.parseDouble(mLatitudeTextView.getText().toString());
        lightData.mLightLongitude = Double.parseDouble(mLongitudeTextView.getText().toString());
    }

    private void saveNewLightData() {
        LightData lightData = new LightData();
        saveFormToLightData(lightData);

        // First, add a marker to the map
        LatLng ll = new LatLng(lightData.mLightLatitude, lightData.mLightLongitude);
        // The new marker starts grey like the other markers in add mode. returnFromLightDetails
        // then recolors every marker by error state, using the LightData attached through
        // setRelatedObject.
        Marker marker = new Marker(lightData.mLightName, lightData.mLightDescription, ll);
        marker.setMarker(getResources().getDrawable(R.drawable.grey_marker));
        marker.setRelatedObject(lightData);
        mMarkers.add(marker);
        mMapView.addMarker(marker);
        mMapView.invalidate();

        // Then make the draggable marker transparent
        mDraggableMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));

        // Then add it to our data model
        Logger.logEvent(this, TAG, "Saving new light: " + lightData.mLightName);
        // addNewLight returns the insert position, so the list animates only the new row.
        // mLastCreatedLightName is the base for the next suggested name in setupLightAddition.
        int position = mApplicationState.mCurrentSiteData.addNewLight(lightData);
        mLightList2Adapter.notifyItemInserted(position);
        mApplicationState.mDataManager.mLastCreatedLightName = lightData.mLightName;
        mApplicationState.storeState();
        updateSearchTerms();
    }

    private int getControllerTypePosition(String controllerType) {
        // Finds the first item equal to the given string, with -1 meaning not found. With spinner
        // items [A, B]: "B" gives 1, "" gives 0, and "C" is appended and gives 2, so a later
        // lookup of "C" finds it directly.
        int position = -1;

        // First, see if we can find the position
        for (int i = 0; i < mControllerTypes.getCount(); ++i) {
            CharSequence cs = mControllerTypes.getItem(i);
            if (cs.toString().equals(controllerType)) {
                position = i;
                break;
            }
        }

        if (position < 0) {

            // If we got an empty string, this is the default selection (at index 0)
            if (controllerType.length() > 0) {

                // Looks like we have a new controller type. We must add it to the spinner, and then get its position.
                Logger.logEvent(this, TAG, "Adding unknown controller type: " + controllerType + ".");
                mControllerTypes.add((CharSequence) new String(controllerType));
                position = mControllerTypes.getCount() - 1;
            } else {
                position = 0;
            }
        }
        return position;
    }

    /*
     *************************************************************************
     *  Main-screen drawing functions
     *************************************************************************
     */

    /**
     * Various methods to draw pieces of the screen differently, depending on the scene being drawn
     */

    private void setupMap() {
        // The map view is built in code and placed in a frame from the layout. The access token
        // and map id come from inherited helpers.
        mMapView = new MapView(this);
        mMapView.setAccessToken(mApplicationState.getMapAccessToken());
        mMapView.setTileSource(new MapboxTileLayer(getMapId()));  // from BaseActivity

        FrameLayout frame = (FrameLayout) findViewById(R.id.lightDetailsMapViewFrame);
        frame.addView(mMapView);

        // Start the auxiliary markers at the latest known location
        LatLng here;
        // The draggable, ghost and exported markers are added now behind a 1×1 transparent image,
        // and later only moved and re-imaged. They are not in mMarkers, so the recoloring loops
        // never touch them.
        here = new LatLng(mApplicationState.mLatestLatitude, mApplicationState.mLatestLongitude);

        // Create a draggable marker and add it to the map, placing it at the "here" location for starters
        mDraggableMarker = new DraggableMarker("new light", "", here);
        mDraggableMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
        mMapView.addMarker(mDraggableMarker);

        // Create a ghost marker and add it to the map, placing it at the "here" location for starters
        mGhostMarker = new Marker("existing light", "", here);
        mGhostMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
        mMapView.addMarker(mGhostMarker);

        // Create an exported marker and add it to the map, placing it at the "here" location for starters
        mExportedMarker = new Marker("existing light", "", here);
        mExportedMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
        mMapView.addMarker(mExportedMarker);

        // Next, build a list of marker points, and setup markers for the known lights
        Marker marker;
        // markerLocations is used only to frame the initial view. mMarkers keeps the markers for
        // later lookup and recoloring.
        ArrayList<LatLng> markerLocations = new ArrayList<>(mApplicationState.mCurrentSiteData.numLights());
        mMarkers = new ArrayList<>();
        for (LightData lightData : mApplicationState.mCurrentSiteData.mLightData) {
            LatLng tmp = new LatLng(lightData.mLightLatitude, lightData.mLightLongitude);
            markerLocations.add(tmp);

            marker = new Marker(lightData.mLightName, lightData.mLightDescription, tmp);
            // Red for a light with an export error message, orange otherwise.
            // disableDraggableMarker and onExportFinished apply the same rule.
            marker.setMarker(getResources().getDrawable(lightData.mLightExportErrorMessage.length() > 0 ? R.drawable.red_marker : R.drawable.orange_marker));
            marker.setRelatedObject(lightData);
            mMarkers.add(marker);
            mMapView.addMarker(marker);
        }
        mCurrentMarker = null;

        // Bubble popups stay disabled until a marker is being dragged
        mMapView.setBubbleEnabled(false);

        // Allow previously-stored maxZoom level to apply
        mMapView.setMaxZoomLevel(mApplicationState.mCurrentMaxZoomLevel);

        // Choose the best view for the map (all in one frame), then center the map to that view
        BoundingBox locationBB = BoundingBox.fromLatLngs(markerLocations);
        // The box is widened by half its span on each side, so the framed area is twice as tall
        // and twice as wide. For example, lights between latitudes 10.0 and 10.2 give a span of
        // 0.2 and a padding of 0.1, so the box runs from 9.9 to 10.3.
        double vertPadding = 0.5 * locationBB.getLatitudeSpan();
        double hozPadding = 0.5 * locationBB.getLongitudeSpan();
        BoundingBox paddedBB = new BoundingBox(
                locationBB.getLatNorth() + vertPadding,
                locationBB.getLonEast() + hozPadding,
                locationBB.getLatSouth() - vertPadding,
                locationBB.getLonWest() - hozPadding
        );
        // When the padded box is not valid, the map centers on the first light, if there is one,
        // and uses the zoom level saved by onPause.
        if (paddedBB.isValid()) {
            mMapView.zoomToBoundingBox(paddedBB, true);
        } else {
            if (mMarkers.size() > 0) {
                mMapView.setCenter(mMarkers.get(0).getPoint());
            }
            mMapView.setZoom(mApplicationState.mCurrentMapZoomLevel);

        }

        // Add a listener to the map view
        mMapView.setMapViewListener(mMapViewListener);

        // Set a drag-handler to respond to any drags on the regular map items
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only properly enabled if an existing light was selected, or if we're in light-add mode
                boolean handled = false;
                // Drags are taken only while a light is being edited or added. Returning false
                // lets the map handle the touch itself. Bubbles are enabled at the first touch in
                // those states, and disableDraggableMarker turns them off again.
                if ((mCurrentMarker != null) || mInLightAddMode) {
                    mMapView.setBubbleEnabled(true);
                    handled = mDraggableMarker.drag(v, event);
                    if (handled) {

                        // Update the lat and lng fields
                        LatLng ll = mDraggableMarker.getPoint();
                        // The coordinate texts follow the dragged marker. This is how a new
                        // position reaches saveFormToLightData and unsavedLightDetails.
                        mLatitudeTextView.setText(Double.toString(ll.getLatitude()));
                        mLongitudeTextView.setText(Double.toString(ll.getLongitude()));
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Caps the map zoom at the tile source's maximum zoom level.
     */
    private void avoidMaxZoom() {

        // Avoid ever going above the max tile provider zoom level
        MapTileLayerBase tileProvider = mMapView.getTileProvider();
        // The tile source is cast to TileLayer to read its maximum zoom. When the current zoom is
        // higher, both the zoom cap and the zoom drop to that level. Called at the end of the
        // transitions that enlarge the map.
        TileLayer tileLayer = (TileLayer) tileProvider.getTileSource();
        if (mMapView.getZoomLevel() > tileLayer.getMaximumZoomLevel()) {
            mMapView.setMaxZoomLevel(tileLayer.getMaximumZoomLevel());
            mMapView.setZoom(tileLayer.getMaximumZoomLevel());
        }
    }

    /**
     * One instance serves every list row. The clicked view's tag is cast to LightData, so rows
     * must carry their light as the tag.
     */
    private class ListItemOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setupLightForEditing((LightData)v.getTag());
        }
    }

    /**
     * The adapter reads mSiteData directly, so every change to the lights is followed by a notify
     * call: on add, delete, export, rename and in onResume.
     */
    private void setupLightList() {
        mLightListRecyclerView = (RecyclerViewHeightLimited) findViewById(R.id.lightListRecyclerView);
        mLightListRecyclerView.setHasFixedSize(true);
        // The layout manager and adapter are kept in fields; the adapter is notified by position
        // after an add or a delete.
        mLightListRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        mLightListLayoutManager = new LinearLayoutManager(this);
        mLightListRecyclerView.setLayoutManager(mLightListLayoutManager);
        mLightList2Adapter = new LightListAdapter(mSiteData, mListItemOnClickListener);
        mLightListRecyclerView.setAdapter(mLightList2Adapter);
    }

    private void setupBottomRestoreButton()  {

        // Add the clickListener and its handler to the text view frame at the bottom
        // We check to see that we're in SCENE_LIGHT_LIST_COLLAPSED before we actually transition
        FrameLayout bottomFrame = (FrameLayout) findViewById(R.id.siteDetailsBottomFrameLayout);
        // The frame accepts clicks in every scene but acts only in the list collapsed scene.
        bottomFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentScene == SCENE_LIGHT_LIST_COLLAPSED) {
                    transitionToLightListNormalScene();
                }
            }
        });
    }

    private void setupSearch() {
        // Setup the AutoCompleteTextView for searching
        final AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.lightSearchAutoCompleteTextView);
        searchField.setBackgroundResource(R.drawable.search_textfield);
        searchField.setSelectAllOnFocus(true);

        // Filled by updateSearchTerms right after it is attached, and refilled after each add,
        // delete or rename.
        mSearchableLightNames = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        searchField.setAdapter(mSearchableLightNames);
        updateSearchTerms();

        // When the user clicks on the search result terms, start editing the corresponding light
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Manually dismiss the keyboard and defocus the search textfield
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the window token of the focused view before the
                // field loses focus.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchField.clearFocus();

                // Start editing the selected light
                String text = (String) parent.getItemAtPosition(position);
                Logger.logEvent(SiteDetailsActivity.this, TAG, "Selecting light for editing via search.");
                setupLightForEditing(text);
            }
        });

    }

    private void setupFabs() {
        mAddFab = (FloatingActionButton) findViewById(R.id.addLightFloatingActionButton);
        mExportFab = (FloatingActionButton) findViewById(R.id.exportLightsFloatingActionButton);
        mAddFabTextView = (TextView) findViewById(R.id.addLightFloatingActionText);
        mExportFabTextView = (TextView) findViewById(R.id.exportLightsFloatingActionText);
        // Called after the FAB fields are assigned, so the add FAB starts with the icon for the
        // collapsed menu.
        updateAddFabIcon();
    }

    private void updateAddFabIcon() {
        // expandFabMenu sets the expanded icon directly. collapseFabMenu and the list transitions
        // call this method to restore the icon.
        if (mFabMenuExpanded) {
            mAddFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_bulb));
        } else {
            mAddFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_content_new));
        }
    }

    private void setupLightAddition(String newMac, String newCtlr) {

        // Update/enable the proper LightDetails controls for adding a light
        mLightDetailsSaveButton.setVisibility(View.GONE);
        mLightDetailsDoneButton.setVisibility(View.VISIBLE);
        mLightDetailsScanNextButton.setVisibility(View.VISIBLE);
        mLightDetailsOkButton.setVisibility(View.GONE);
        mLightDetailsCancelButton.setVisibility(View.VISIBLE);

        mLightDetailsExportErrorTextView.setVisibility(View.GONE);
        mLightDetailsExportErrorLabelTextView.setVisibility(View.GONE);

        // Disabled: delete and export
        mLightDetailsExportImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_export_grey));
        mLightDetailsDeleteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_grey));
        mLightDetailsExportTextView.setTextColor(getResources().getColor(R.color.icons_inactive));
        mLightDetailsDeleteTextView.setTextColor(getResources().getColor(R.color.icons_inactive));

        // Enabled: rename
        mLightDetailsRenameImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rename_blue));
        mLightDetailsRenameTextView.setTextColor(getResources().getColor(R.color.company_color));

        // Setup the  fields using an incrementally-numbered name to advance from the last created name
        mLightImageView.setImageResource(R.drawable.bulb_orange);
        // The suggested name comes from an inherited helper, based on the name saved by the last
        // saveNewLightData. The location starts at the latest known coordinates.
        mLightNameTextView.setText(createIncrementalName(mApplicationState.mDataManager.mLastCreatedLightName));
        mLightDescriptionTextView.setText("");

        // An empty newCtlr, as from manual entry, selects position 0. An unknown type is appended
        // to the spinner.
        mControllerTypeSpinner.setSelection(getControllerTypePosition(newCtlr));
        mControllerTypeSpinner.setEnabled(true);

        mMacAddressEditText.setText(newMac);
        mMacAddressEditText.setFocusable(true);
        mMacAddressEditText.setFocusableInTouchMode(true);
        mMacAddressEditText.setEnabled(true);
        mMacAddressEditText.setCursorVisible(true);

        mLatitudeTextView.setText(Double.toString(mApplicationState.mLatestLatitude));
        mLongitudeTextView.setText(Double.toString(mApplicationState.mLatestLongitude));

        // Place the adding light on map at our Lat/Lng coordinates
        LatLng ll = new LatLng(mApplicationState.mLatestLatitude, mApplicationState.mLatestLongitude);
        // The draggable marker shows the new light at the current location, the map centers there,
        // and every known light turns grey.
        mDraggableMarker.setMarker(getResources().getDrawable(R.drawable.map_marker_current));
        mDraggableMarker.setPoint(ll);
        mMapView.setCenter(ll);

        // Set all of the known lights to be grey
        for (Marker marker : mMarkers) {
            marker.setMarker(getResources().getDrawable(R.drawable.grey_marker));
        }
        mMapView.invalidate();

        // Launch Light Details Scene
        mInLightAddMode = true;
        transitionToLightDetailsScene();
    }

    /**
     * Hides all three helper markers and gives each light marker its red or orange color back.
     * Clearing mCurrentMarker turns off dragging unless add mode is still on.
     */
    private void disableDraggableMarker() {

        // Get rid of all the auxiliary markers
        mDraggableMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
        mGhostMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));
        mExportedMarker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));

        // Set all known lights -- back to appropriate color
        boolean errored;
        for (Marker marker : mMarkers) {
            errored = (((LightData)marker.getRelatedObject()).mLightExportErrorMessage.length() > 0);
            marker.setMarker(getResources().getDrawable(errored ? R.drawable.red_marker : R.drawable.orange_marker));
        }
        mCurrentMarker = null;
        mMapView.setBubbleEnabled(false);
        mMapView.invalidate();
    }

    private void updateSearchTerms() {
        // Names of all lights in site order. Equal names are added as separate entries.
        mSearchableLightNames.clear();
        for (LightData lightData : mApplicationState.mCurrentSiteData.mLightData) {
            mSearchableLightNames.add(lightData.mLightName);
        }
    }

    private void returnFromLightDetails() {

        // Markers are reset and the current light is cleared before the scene changes. The
        // destination is always one of the two list scenes, chosen by mLastLightListNormal.
        disableDraggableMarker();
        mApplicationState.mCurrentLightData = null;

        if (mInLightAddMode) {

            // Return the checkmark button
            Button save = (Button) findViewById(R.id.lightDetailsSaveButton);
            save.setVisibility(View.VISIBLE);

            // Kill off the scan/done buttons
            Button done = (Button)findViewById(R.id.lightDetailsDoneButton);
            done.setVisibility(View.GONE);
            Button scan = (Button)findViewById(R.id.lightDetailsScanNextButton);
            scan.setVisibility(View.GONE);

            mInLightAddMode = false;
        }

        // Setup the correct scene
        if (mLastLightListNormal) {
            transitionToLightListNormalScene();
        } else {
            transitionToLightListCollapsedScene();
        }

        // In addition, if there're no lights, restore the screen to its clean, uncluttered state
        if (mSiteData.mLightData.size() == 0) {
            setupNoLightsView();
        }
    }

    private void setupLightDetails() {

        // Setup the X button
        mLightDetailsCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Cancel and Ok both leave without copying anything. Form edits, including a
                 // dragged position, reach the light only through Save.
                 returnFromLightDetails();
            }
        });

        mLightDetailsOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFromLightDetails();
            }
        });

        // Setup the Check button
        mLightDetailsSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duplicate check runs first and excludes the open light, then the format
                // check. For example, saving a light whose MAC "aabbcc" is unchanged passes,
                // because the light itself is skipped.
                String mac = mMacAddressEditText.getText().toString();

                // Check to make sure that the MAC is used just by this light
                LightData dup = checkUniqueMac(mac, mApplicationState.mCurrentLightData);
                if (dup != null) {
                    showDuplicateMacAddressDialog(dup.mLightName);

                } else if (!checkMacFormat(mac)) {
                    showBadMacAddressDialog();
                } else {

                    // Save the edited light
                    saveFormToLightData(mApplicationState.mCurrentLightData);
                    // mCurrentMarker was set in setupLightForEditing. It kept its old point while
                    // the draggable marker showed the new one, and moves only here.
                    mCurrentMarker.setPoint(new LatLng(
                            mApplicationState.mCurrentLightData.mLightLatitude,
                            mApplicationState.mCurrentLightData.mLightLongitude));
                    mApplicationState.storeState();
                    returnFromLightDetails();
                }
            }
        });

        // Setup the Done button
        mLightDetailsDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mac = mMacAddressEditText.getText().toString();

                // Check to make sure that the MAC is not used by any other light
                LightData dup = checkUniqueMac(mac, null);
                if (dup != null) {
                    showDuplicateMacAddressDialog(dup.mLightName);
                } else if (!checkMacFormat(mac)) {
                    showBadMacAddressDialog();
                } else {
                    // Save the new light
                    saveNewLightData();
                    returnFromLightDetails();
                }
            }
        });

        // Setup the Scan button.  The only difference is that here, we want to start the scanner after saving
        mLightDetailsScanNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan Next saves and then starts a first scan without calling
                // returnFromLightDetails. Add mode stays on, so an OK result calls
                // setupLightAddition again and a cancel returns to the list.
                String mac = mMacAddressEditText.getText().toString();

                // Check to make sure that the MAC is not used by any other light
                LightData dup = checkUniqueMac(mac, null);
                if (dup != null) {
                    showDuplicateMacAddressDialog(dup.mLightName);
                } else if (!checkMacFormat(mac)) {
                    showBadMacAddressDialog();
                } else {

                    // Save the new light
                    saveNewLightData();

                    // Start the scanner for a new light
                    launchScannerActivity(false);
                }
            }
        });

        // Setup the Rescan button
        mLightDetailsRescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rescan keeps the current light, so only the form's MAC and controller type
                // change.
                launchScannerActivity(true);
            }
        });

        // Setup the Delete Option
        LinearLayout delete = (LinearLayout) findViewById(R.id.lightDetailsDeleteOption);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored in add mode, because the new light is not in the site data yet.
                if (!mInLightAddMode) {
                    showDeleteLightDialog(mApplicationState.mCurrentLightData.mLightName);
                }
            }
        });

        // Setup the Export Option
        LinearLayout export = (LinearLayout) findViewById(R.id.lightDetailsExportOption);
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignored while adding a light or if the light is already exported
                if (!mInLightAddMode && !mApplicationState.mCurrentLightData.mLightExported) {
                    // An exported light or add mode ignores the tap. Unsaved form changes lead to
                    // a notice instead of an export.
                    if ( unsavedLightDetails(mApplicationState.mCurrentLightData)) {
                        showUnsavedLightExportDialog();
                    } else {
                        showExportLightDialog(mApplicationState.mCurrentLightData);
                    }
                }
            }
        });

        // Setup the Rename Option
        LinearLayout rename = (LinearLayout) findViewById(R.id.lightDetailsRenameOption);
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In add mode the dialog starts from the form's current texts. When editing, it
                // starts from the stored values and is offered only for lights that are not yet
                // exported.
                if (mInLightAddMode) {
                    showRenameLightDialog(mLightNameTextView.getText().toString(), mLightDescriptionTextView.getText().toString());
                } else {
                    if (!mApplicationState.mCurrentLightData.mLightExported) {
                        showRenameLightDialog(mApplicationState.mCurrentLightData.mLightName, mApplicationState.mCurrentLightData.mLightDescription);
                    }
                }
            }
        });
    }

    private void setupLightForEditing(String lightName) {
        // NOTE: This offers no mechanism for dealing with lights with the same name, should that ever become a possibility
        for (LightData lightData : mApplicationState.mCurrentSiteData.mLightData) {
            // If no light has that name, nothing changes and no scene transition starts.
            if (lightData.mLightName.equals(lightName)) {
                setupLightForEditing(lightData);
                break;
            }
        }
    }

    private void setupLightForEditing(LightData lightData) {
        // Sets the shared current light, fills the form, sets the controls for the exported or
        // unexported case, swaps in the helper markers, then switches to the details scene.
        Logger.logEvent(this, TAG, "Editing light: " + lightData.mLightName);
        mApplicationState.mCurrentLightData = lightData;
        loadFormFromLightData(mApplicationState.mCurrentLightData);

        // Enabled: delete
        mLightDetailsDeleteImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_blue));
        mLightDetailsDeleteTextView.setTextColor(getResources().getColor(R.color.company_color));

        // Scan Next and Done belong only to add mode. Delete is available for exported and
        // unexported lights alike.
        mLightDetailsScanNextButton.setVisibility(View.GONE);
        mLightDetailsDoneButton.setVisibility(View.GONE);

        // Unexported lights are editable, with Rescan, Cancel and Save. Exported lights are
        // read-only, with a single Ok. INVISIBLE keeps the Rescan button's space in the layout,
        // whereas GONE would remove it.
        if (!lightData.mLightExported) {
            mLightDetailsExportImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_export_blue));
            mLightDetailsExportTextView.setTextColor(getResources().getColor(R.color.company_color));
            mLightDetailsRenameImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rename_blue));
            mLightDetailsRenameTextView.setTextColor(getResources().getColor(R.color.company_color));

            mLightDetailsRescanButton.setVisibility(View.VISIBLE);
            mLightDetailsCancelButton.setVisibility(View.VISIBLE);
            mLightDetailsSaveButton.setVisibility(View.VISIBLE);
            mLightDetailsOkButton.setVisibility(View.GONE);

            mMacAddressEditText.setFocusable(true);
            mMacAddressEditText.setFocusableInTouchMode(true);
            mMacAddressEditText.setEnabled(true);
            mMacAddressEditText.setCursorVisible(true);

            mControllerTypeSpinner.setEnabled(true);
        } else {

            // Disabled: export and rename
            mLightDetailsExportImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_export_grey));
            mLightDetailsExportTextView.setTextColor(getResources().getColor(R.color.icons_inactive));
            mLightDetailsRenameImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_rename_grey));
            mLightDetailsRenameTextView.setTextColor(getResources().getColor(R.color.icons_inactive));

            mLightDetailsRescanButton.setVisibility(View.INVISIBLE);
            mLightDetailsCancelButton.setVisibility(View.GONE);
            mLightDetailsSaveButton.setVisibility(View.GONE);
            mLightDetailsOkButton.setVisibility(View.VISIBLE);

            mMacAddressEditText.setFocusable(false);
            mMacAddressEditText.setFocusableInTouchMode(false);
            mMacAddressEditText.setEnabled(false);
            mMacAddressEditText.setCursorVisible(false);

            mControllerTypeSpinner.setEnabled(false);
        }

        // Replace the selected light's marker with the auxiliary markers and grey out all the others
        String currentName = mApplicationState.mCurrentLightData.mLightName;
        boolean errored;
        for (Marker marker : mMarkers) {
            // Each marker titled with the current name is hidden, and mCurrentMarker ends as the
            // last such marker. For an unexported light, the draggable and ghost markers sit on
            // its point, and the draggable one is red if an error message is set. mExportedMarker
            // moves there too, so onExportFinished only has to change its image.
            if (currentName.equals(marker.getTitle())) {
                mCurrentMarker = marker;
                marker.setMarker(getResources().getDrawable(R.drawable.transparent_1x1));

                if (!lightData.mLightExported) {

                    mDraggableMarker.setPoint(mCurrentMarker.getPoint());
                    mGhostMarker.setPoint(mCurrentMarker.getPoint());

                    errored = (lightData.mLightExportErrorMessage.length() > 0);
                    mDraggableMarker.setMarker(errored ? getResources().getDrawable(R.drawable.map_marker_current_red) : getResources().getDrawable(R.drawable.map_marker_current));
                    mGhostMarker.setMarker(getResources().getDrawable(R.drawable.ghost_marker));
                    mExportedMarker.setPoint(mCurrentMarker.getPoint());
                } else {
                    mExportedMarker.setPoint(mCurrentMarker.getPoint());
                    mExportedMarker.setMarker(getResources().getDrawable(R.drawable.map_marker_current_exported));
                    mExportedMarker.setTitle(marker.getTitle());
                    mExportedMarker.setDescription(marker.getDescription());
                }
                mMapView.invalidate();
            } else {
                // All other lights turn grey while one light is open.
                marker.setMarker(getResources().getDrawable(R.drawable.grey_marker));
            }
        }
        transitionToLightDetailsScene();
    }

    private void transitionToLightListCollapsedScene() {
        Logger.logEvent(this, TAG, "Transitioning to LightListCollapsedScene.");

        // Only list normal and details normal are handled as starting scenes. In each handled case
        // the layout changes below are animated.
        mTargetScene = SCENE_LIGHT_LIST_COLLAPSED;
        mLastLightListNormal = false;

        if (mCurrentScene == SCENE_LIGHT_LIST_NORMAL) {

            Transition listShrink = new ChangeBounds();
            Transition mapFadeOut = new Fade(Fade.OUT);

            TransitionSet lightListCollapsedSet = new TransitionSet();
            lightListCollapsedSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListCollapsedSet.addListener(mTransitionListener);
            lightListCollapsedSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListCollapsedSet.addTransition(listShrink);
            lightListCollapsedSet.addTransition(mapFadeOut);

            // beginDelayedTransition records the current layout. The changes that follow are
            // animated as the set's two steps, each 200 ms, in the order added.
            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListCollapsedSet);

            // Make the map the only thing on the screen
            ViewGroup.LayoutParams layoutParams = mLightListRecyclerView.getLayoutParams();
            // A height of 0 plus GONE removes the list, so the map takes its space.
            layoutParams.height = 0;
            mLightListRecyclerView.setLayoutParams(layoutParams);
            mLightListRecyclerView.setVisibility(View.GONE);

            // Hide the Action Bar
            getActionBar().hide();

            // Setup the bottom TextView
            mCollapsedLightListRestoreTextView.setTextColor(getResources().getColor(R.color.lightlist_text_1));
            avoidMaxZoom();

        } else if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
            Transition detailsDisappear = new Fade(Fade.OUT);
            Transition listShrink = new ChangeBounds();

            TransitionSet lightListCollapsedSet = new TransitionSet();
            lightListCollapsedSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListCollapsedSet.addListener(mTransitionListener);
            lightListCollapsedSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListCollapsedSet.addTransition(detailsDisappear);
            lightListCollapsedSet.addTransition(listShrink);
            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListCollapsedSet);

            // Collapse light details
            mLightDetailsLinearLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = mLightDetailsLinearLayout.getLayoutParams();
            layoutParams.height = 0;
            mLightDetailsLinearLayout.setLayoutParams(layoutParams);

            // Change the color of the bottom text frame
            mCollapsedLightListRestoreTextView.setTextColor(getResources().getColor(R.color.lightlist_text_1));

            // Coming from details brings back the search bar and the add FAB, which
            // transitionToLightDetailsScene hid, with the collapsed-menu icon.
            mLightSearchBarLinearLayout.setVisibility(View.VISIBLE);

            // Hide the Action Bar
            getActionBar().hide();

            // Change the FAB
            mAddFab.show();
            updateAddFabIcon();
            avoidMaxZoom();
        }
    }

    private void transitionToLightListNormalScene() {
        Logger.logEvent(this, TAG, "Transitioning to LightListNormalScene.");

        mTargetScene = SCENE_LIGHT_LIST_NORMAL;
        mLastLightListNormal = true;

        // Coming from the collapsed list, the list returns at MATCH_PARENT, the action bar is
        // shown again, and an open FAB menu folds with animation.
        if (mCurrentScene == SCENE_LIGHT_LIST_COLLAPSED) {
            Transition mapFadeIn = new Fade(Fade.IN);
            Transition listExpand = new ChangeBounds();

            TransitionSet lightListNormalSet = new TransitionSet();
            lightListNormalSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListNormalSet.addListener(mTransitionListener);
            lightListNormalSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListNormalSet.addTransition(mapFadeIn);
            lightListNormalSet.addTransition(listExpand);
            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListNormalSet);

            mLightListRecyclerView.setVisibility(View.VISIBLE);

            getActionBar().show();

            collapseFabMenu(false);

            ViewGroup.LayoutParams layoutParams = mLightListRecyclerView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mLightListRecyclerView.setLayoutParams(layoutParams);

            // Change to grey text at bottom
            mCollapsedLightListRestoreTextView.setTextColor(getResources().getColor(R.color.list_background));

        } else if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
            // Coming from details, the details panel shrinks to 0, and the list, search bar and
            // add FAB come back.
            Transition mapFadeIn = new Fade(Fade.IN);
            Transition detailsCollapse = new ChangeBounds();

            TransitionSet lightListNormalSet = new TransitionSet();
            lightListNormalSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListNormalSet.addListener(mTransitionListener);
            lightListNormalSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListNormalSet.addTransition(mapFadeIn);
            lightListNormalSet.addTransition(detailsCollapse);
            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListNormalSet);

            mLightDetailsLinearLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = mLightDetailsLinearLayout.getLayoutParams();
            layoutParams.height = 0;
            mLightDetailsLinearLayout.setLayoutParams(layoutParams);

            // Change to expanded list scene
            ViewGroup.LayoutParams layoutParams2 = mLightListRecyclerView.getLayoutParams();
            layoutParams2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mLightListRecyclerView.setLayoutParams(layoutParams2);
            mLightListRecyclerView.setVisibility(View.VISIBLE);

            // Change to grey text at bottom
            mCollapsedLightListRestoreTextView.setTextColor(getResources().getColor(R.color.list_background));

            // Show the search bar
            mLightSearchBarLinearLayout.setVisibility(View.VISIBLE);

            // Change to the right-style Add FAB
            mAddFab.show();
            updateAddFabIcon();
        }
    }

    private void transitionToLightDetailsScene() {
        Logger.logEvent(this, TAG, "Transitioning to LightDetailsScene.");
        mTargetScene = SCENE_LIGHT_DETAILS_NORMAL;

        // Coming from the normal list, the details panel wraps its content, and the list, search
        // bar and add FAB are hidden. The title bar takes the company colors used for an open
        // light.
        if (mCurrentScene == SCENE_LIGHT_LIST_NORMAL) {
            Transition detailsAppear = new Fade(Fade.IN);
            Transition listCollapse = new ChangeBounds();

            TransitionSet lightListCollapsedSet = new TransitionSet();
            lightListCollapsedSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListCollapsedSet.addListener(mTransitionListener);
            lightListCollapsedSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListCollapsedSet.addTransition(detailsAppear);
            lightListCollapsedSet.addTransition(listCollapse);


            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListCollapsedSet);

            mLightDetailsLinearLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = mLightDetailsLinearLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLightDetailsLinearLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParams2 = mLightListRecyclerView.getLayoutParams();
            layoutParams2.height = 0;
            mLightListRecyclerView.setLayoutParams(layoutParams2);
            mLightListRecyclerView.setVisibility(View.GONE);

            mLightSearchBarLinearLayout.setVisibility(View.GONE);

            // Make the FAB disappear
            mAddFab.hide();
            collapseFabMenu(false);

            // Change the color of the title bar
            mLightDetailsTitleBar.setBackgroundColor(getResources().getColor(R.color.company_color));
            mLightNameTextView.setTextColor(getResources().getColor(R.color.button_text));
            mLightDescriptionTextView.setTextColor(getResources().getColor(R.color.button_text));
        } else if (mCurrentScene == SCENE_LIGHT_LIST_COLLAPSED) {
            // Coming from the collapsed list, the list is already hidden, so only the details
            // panel and the action bar, hidden in that scene, come back.
            Transition detailsAppear = new Fade(Fade.IN);
            Transition listCollapse = new ChangeBounds();

            TransitionSet lightListCollapsedSet = new TransitionSet();
            lightListCollapsedSet.setDuration(SCENE_TRANSITION_DURATION);
            lightListCollapsedSet.addListener(mTransitionListener);
            lightListCollapsedSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightListCollapsedSet.addTransition(detailsAppear);
            lightListCollapsedSet.addTransition(listCollapse);

            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightListCollapsedSet);

            mLightDetailsLinearLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = mLightDetailsLinearLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLightDetailsLinearLayout.setLayoutParams(layoutParams);

            mLightSearchBarLinearLayout.setVisibility(View.GONE);

            getActionBar().show();

            // Make the FAB disappear
            mAddFab.hide();
            collapseFabMenu(false);

            // Change the color of the title bar
            mLightDetailsTitleBar.setBackgroundColor(getResources().getColor(R.color.company_color));
            mLightNameTextView.setTextColor(getResources().getColor(R.color.button_text));
            mLightDescriptionTextView.setTextColor(getResources().getColor(R.color.button_text));

        } else if (mCurrentScene == SCENE_LIGHT_DETAILS_COLLAPSED) {
            // Coming from collapsed details, the body regains its content height and the title bar
            // its open colors.
            Transition size = new ChangeBounds();
            Transition fade = new Fade(Fade.IN);

            TransitionSet lightDetailsScene = new TransitionSet();
            lightDetailsScene.setDuration(SCENE_TRANSITION_DURATION);
            lightDetailsScene.addListener(mTransitionListener);
            lightDetailsScene.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightDetailsScene.addTransition(size);
            lightDetailsScene.addTransition(fade);
            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightDetailsScene);

            ViewGroup.LayoutParams layoutParams = mLightDetailsBody.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLightDetailsBody.setLayoutParams(layoutParams);
            mLightDetailsBody.setVisibility(View.VISIBLE);

            getActionBar().show();

            mLightDetailsTitleBar.setBackgroundColor(getResources().getColor(R.color.company_color));
            mLightNameTextView.setTextColor(getResources().getColor(R.color.button_text));
            mLightDescriptionTextView.setTextColor(getResources().getColor(R.color.button_text));
        }
    }

    private void transitionToLightDetailsCollapsedScene() {
        Logger.logEvent(this, TAG, "Transitioning to LightDetailsCollapsedScene.");
        mTargetScene = SCENE_LIGHT_DETAILS_COLLAPSED;

        // Only details normal is handled. The body shrinks to 0, leaving just the title bar in
        // list colors. A tap on that bar or on the map restores the body.
        if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
            Transition collapse = new ChangeBounds();
            Transition fade = new Fade(Fade.OUT);

            TransitionSet lightDetailsCollapsedScene = new TransitionSet();
            lightDetailsCollapsedScene.setDuration(SCENE_TRANSITION_DURATION);
            lightDetailsCollapsedScene.addListener(mTransitionListener);
            lightDetailsCollapsedScene.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
            lightDetailsCollapsedScene.addTransition(collapse);
            lightDetailsCollapsedScene.addTransition(fade);

            TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, lightDetailsCollapsedScene);

            ViewGroup.LayoutParams layoutParams = mLightDetailsBody.getLayoutParams();
            layoutParams.height = 0;
            mLightDetailsBody.setLayoutParams(layoutParams);
            mLightDetailsBody.setVisibility(View.GONE);

            getActionBar().hide();

            // Change the color of the title bar
            mLightDetailsTitleBar.setBackgroundColor(getResources().getColor(R.color.list_background));
            mLightNameTextView.setTextColor(getResources().getColor(R.color.lightlist_text_1));
            mLightDescriptionTextView.setTextColor(getResources().getColor(R.color.lightlist_text_1));
            avoidMaxZoom();
        }
    }

    private void expandFabMenu() {
        // The export FAB is made visible before the transition starts. Its rule changes from
        // aligned with the add FAB's top to sitting above it with a 64-pixel bottom margin, since
        // setMargins takes pixels, so AutoTransition shows it sliding up.
        mFabMenuExpanded = true;
        mExportFab.setVisibility(View.VISIBLE);

       Transition transition = new AutoTransition();
       TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, transition);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mExportFab.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_TOP);
        params.addRule(RelativeLayout.ABOVE, R.id.addLightFloatingActionButton);
        params.setMargins(0, 0, 0, 64);

        mAddFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_bulb));
        mAddFabTextView.setVisibility(View.VISIBLE);
        mExportFabTextView.setVisibility(View.VISIBLE);
    }

    private void collapseFabMenu(boolean standalone) {
        // Does nothing when the menu is already collapsed. Otherwise it reverses expandFabMenu and
        // restores the add FAB icon.
        if (mFabMenuExpanded) {

            // Only animate the FAB collapse when it is part of a scene transition
            if (!standalone) {
                Transition transition = new AutoTransition();
                TransitionManager.beginDelayedTransition(mSiteDetailsTransitionRoot, transition);
            }
            mFabMenuExpanded = false;
            mExportFab.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mExportFab.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.addLightFloatingActionButton);
            params.setMargins(0, 0, 0, 0);

            mAddFabTextView.setVisibility(View.INVISIBLE);
            mExportFabTextView.setVisibility(View.INVISIBLE);
            updateAddFabIcon();
        }
    }

    /*
     *************************************************************************
     *  Set of private listener-helper classes to process map, list, etc. events
     *************************************************************************
     */

    private class MyMapViewListener implements MapViewListener {

        @Override
        public void onShowMarker(MapView mapView, Marker marker) { };

        @Override
        public void onHideMarker(MapView mapView, Marker marker) { };

        @Override
        public void onTapMarker(MapView mapView, Marker marker) {

            // We can edit an existing light if in light list scene (normal/collapsed)
            if ((mCurrentScene == SCENE_LIGHT_LIST_NORMAL) || (mCurrentScene == SCENE_LIGHT_LIST_COLLAPSED)) {
                Logger.logEvent(SiteDetailsActivity.this, TAG, "Selecting light for editing via map marker.");
                setupLightForEditing(marker.getTitle());
            }
        };

        @Override
        public void onLongPressMarker(MapView mapView, Marker marker) { };

        @Override
        public void onTapMap(MapView mapView, ILatLng iLatLng) {
            Logger.logEvent(SiteDetailsActivity.this, TAG, "Map tapped to expand/collapse.");
            // A map tap toggles between the two scenes of the current pair: list normal and
            // collapsed, or details normal and collapsed.
            if (mCurrentScene == SCENE_LIGHT_LIST_NORMAL) {
                transitionToLightListCollapsedScene();
            } else if (mCurrentScene == SCENE_LIGHT_LIST_COLLAPSED) {
                transitionToLightListNormalScene();
            } else if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
                transitionToLightDetailsCollapsedScene();
            } else if (mCurrentScene == SCENE_LIGHT_DETAILS_COLLAPSED) {
                transitionToLightDetailsScene();
            }
        }

        @Override
        public void onLongPressMap(MapView mapView, ILatLng iLatLng) { };
    }

    private class MyDetailsBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the details scenes react. While a list scene is showing, the title bar tap is
            // ignored.
            if (mCurrentScene == SCENE_LIGHT_DETAILS_COLLAPSED) {
                transitionToLightDetailsScene();
            } else if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
                transitionToLightDetailsCollapsedScene();
            }
        }
    }

    private class MyTransitionListener implements Transition.TransitionListener {

        @Override
        public void onTransitionStart(Transition transition) {}

        /**
         * Every scene TransitionSet shares this listener, so mCurrentScene changes only here, when
         * a set ends. Until then mCurrentScene still names the starting scene and mTargetScene
         * holds the destination. The transitionTo methods and the tap handlers branch on
         * mCurrentScene, so a call made while a set is running is handled as if leaving the old
         * scene. When two sets overlap, the first end takes the target and the second finds -1.
         */
        @Override
        public void onTransitionEnd(Transition transition) {

            // Transition to targeted scene by this point
            if (mTargetScene != -1) {
                // Clearing the target here lets a later end event skip the scene update.
                mCurrentScene = mTargetScene;
                mTargetScene = -1;
            }

            // Force the light details body to redraw after the transition
            mLightDetailsBody.invalidate();

            // When the details are showing, reset the MAC address field's text and drop its focus
            if (mCurrentScene == SCENE_LIGHT_DETAILS_NORMAL) {
                // The text is set to a padded copy and then back, so it ends as it began and
                // unsavedLightDetails still compares the same MAC.
                String addr = mMacAddressEditText.getText().toString();
                String addrmod = addr + " ";
                mMacAddressEditText.setText(addrmod);
                mMacAddressEditText.setText(addr);
                mMacAddressEditText.clearFocus();
            }
        }

        @Override
        public void onTransitionCancel(Transition transition) {}

        @Override
        public void onTransitionPause(Transition transition) {}

        @Override
        public void onTransitionResume(Transition transition) {}
    }
}
