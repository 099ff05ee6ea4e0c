/*
 * Shows the installation sites held by the shared DataManager in a searchable, sortable list, and
 * lets the user add, rename, delete, export or open a site. Adding, renaming and deleting a site
 * are each followed by an adapter notify call, a rebuild of the search suggestions and a
 * storeState call. The row menu first records the chosen row and site, and the rename, delete and
 * export steps then act on that record. Use of the screen also depends on a map access code, which
 * a headless VerifyAccessCodeTaskFragment checks before it calls back into the onVerifyAccessCode
 * methods.
 */
package com.raldanor.simplysnap.commissioning;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.cocosw.bottomsheet.BottomSheet;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.lang.reflect.Method;

public class SiteListActivity extends BaseActivity
        implements RenameSiteDialogFragment.RenameSiteDialogFragmentListener,
                   AddSiteDialogFragment.AddSiteDialogFragmentListener,
                   AccessCodeDialogFragment.AccessCodeDialogFragmentListener
{
    private static final String TAG = SiteListActivity.class.getSimpleName();

    private RecyclerView.Adapter        mSiteListAdapter;
    private RecyclerView.LayoutManager  mSiteListLayoutManager;
    private RecyclerView                mSiteListRecyclerView;
    private ArrayAdapter<String>        mSearchableSiteNames;
    /**
     * Adapter position of the row whose overflow menu was opened last. Rename and export
     * completion redraw this row. It is separate from mApplicationState.mCurrentSitePosition,
     * which records the row tapped to open the details screen.
     */
    private int                         mCurrentSitePosition = 0;
    private ListItemOnClickListener     mListItemOnClickListener = new ListItemOnClickListener();
    private ListItemMenuOnClickListener mListItemMenuOnClickListener = new ListItemMenuOnClickListener();
    /**
     * Site chosen through the row menu. The rename and delete confirmations change or remove this
     * object, so it must be set before either dialog is shown.
     */
    private SiteData                    mCurrentSiteData;
    /**
     * Spinner for the running access check. Each showVerifyProgressDialog call replaces it, and it
     * stays null if no spinner has been shown in this activity instance.
     */
    private ProgressDialog              mVerifyProgressDialog;
    /**
     * Found by tag in onCreate, so an existing instance is reused instead of a second one being
     * added.
     */
    private VerifyAccessCodeTaskFragment mVerifyTaskFragment;
    /**
     * Raw code the user typed. It is kept until the result arrives, because only a successful
     * check passes it on to applyAccessCode.
     */
    private String                      mEnteredAccessCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_list);
        setupActionBar("Installation Sites", true);

        Logger.logEvent(this, TAG, "SiteListActivity started.");

        // With no sites, the hint image replaces the sort and search row. tearDownNoSitesView
        // undoes this when a site is added.
        if (mApplicationState.mDataManager.numSites() == 0) {
            setupNoSitesView();
        }

        FragmentManager fm = getFragmentManager();

        // check if the retained fragment is already running
        mVerifyTaskFragment = (VerifyAccessCodeTaskFragment) fm.findFragmentByTag("VERIFY_ACCESS_CODE_TASK_FRAGMENT");

        // First creation: the fragment is added under the tag so that later recreations can find
        // it.
        if (mVerifyTaskFragment == null) {
            mVerifyTaskFragment = new VerifyAccessCodeTaskFragment();
            fm.beginTransaction().add(mVerifyTaskFragment, "VERIFY_ACCESS_CODE_TASK_FRAGMENT").commit();
            // Attached now: checkAccessKey below may start its task, which needs the activity.
            fm.executePendingTransactions();
        }
        else {
            // The screen was recreated while a check was running, so a new spinner is shown here.
            // The fragment's later result or cancel callback dismisses it.
            if (mVerifyTaskFragment.taskInProgress()) {
                showVerifyProgressDialog(false);
            }
        }

        mSiteListRecyclerView = (RecyclerView)findViewById(R.id.siteListRecyclerView);
        // improve performance
        mSiteListRecyclerView.setHasFixedSize(true);
        mSiteListRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mSiteListLayoutManager = new LinearLayoutManager(this);
        mSiteListRecyclerView.setLayoutManager(mSiteListLayoutManager);
        // The adapter reads straight from the shared DataManager and keeps no copy. Every change
        // to the site list must therefore be followed by a matching notify call on this adapter.
        mSiteListAdapter = new SiteListAdapter(mApplicationState.mDataManager, mListItemOnClickListener, mListItemMenuOnClickListener);
        mSiteListRecyclerView.setAdapter(mSiteListAdapter);

        final AutoCompleteTextView searchField = (AutoCompleteTextView) findViewById(R.id.siteSearchAutoCompleteTextView);
        searchField.setBackgroundResource(R.drawable.search_textfield);
        searchField.setSelectAllOnFocus(true);
        // The suggestions are the site names. updateSearchTerms rebuilds them after each add,
        // rename and delete.
        mSearchableSiteNames = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        searchField.setAdapter(mSearchableSiteNames);
        updateSearchTerms();

        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String text = (String)parent.getItemAtPosition(position);
                // The picked suggestion is a site name and is turned back into its SiteData
                // through a lookup by name. The details screen reads
                // mApplicationState.mCurrentSiteData, so that field is set before the screen is
                // started.
                SiteData siteData = mApplicationState.mDataManager.getSiteDataBySiteName(text);

                searchField.clearFocus();
                mApplicationState.mCurrentSiteData = siteData;
                Intent intent = new Intent(getBaseContext(), SiteDetailsActivity.class);
                startActivity(intent);
            }
        });

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.addSiteFloatingActionButton);
        // Attaching the button to the list lets the library hide and show it as the list scrolls.
        fab.attachToRecyclerView(mSiteListRecyclerView);

        // A rename dialog that comes back with a recreated screen acts on the site of the row menu.
        if (savedInstanceState != null) {
            mCurrentSitePosition = savedInstanceState.getInt("currentSitePosition");
            mCurrentSiteData = mApplicationState.mDataManager.getSiteDataBySiteId(savedInstanceState.getInt("currentSiteId", -1));
        }

        // Both checks run on every creation, including a recreation. Either one can open a dialog,
        // and checkAccessKey may start a verification task.
        checkAccessKey();
        checkLocationAvailability();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ((mSiteListAdapter != null) && (mApplicationState.mCurrentSitePosition > 0)) {
            mSiteListAdapter.notifyItemChanged(mApplicationState.mCurrentSitePosition);
        }

        if (mSiteListAdapter != null) {
            // A full refresh on each return picks up changes that the details screen made to any
            // site.
            mSiteListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the position and the site id are saved. onCreate maps the id back to a site through
        // the DataManager, and reads -1 when no site had been chosen.
        outState.putInt("currentSitePosition", mCurrentSitePosition);
        if (mCurrentSiteData != null) {
            outState.putInt("currentSiteId", mCurrentSiteData.mSiteId);
        }
    }

    @Override
    public void onExportFinished()
    {
        Logger.logEvent(this, TAG, "Export task finished.");
        // State is stored before the redraw so that the changed export counts persist. The redrawn
        // row is the one whose menu started the export.
        mApplicationState.storeState();
        updateCurrentSiteListItem();
    }

    public void updateCurrentSiteListItem()
    {
        // Precondition: mCurrentSitePosition must still be the site's row. A sort or delete after
        // the menu was opened can move the site to a different index.
        mSiteListAdapter.notifyItemChanged(mCurrentSitePosition);
    }

    private void updateSearchTerms()
    {
        // The list is cleared and refilled in DataManager order, so deleted and old names drop out
        // of the suggestions.
        mSearchableSiteNames.clear();

        for (int i = 0; i < mApplicationState.mDataManager.numSites(); i++) {
            SiteData sd = mApplicationState.mDataManager.getSiteDataByIndex(i);
            mSearchableSiteNames.add(sd.mSiteName);
        }
    }

    /**
     * Called at start when the list is empty and again after the last site is deleted.
     */
    private void setupNoSitesView()
    {
        ImageView imageView = (ImageView) findViewById(R.id.noSitesHintImageView);
        imageView.setVisibility(View.VISIBLE);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sortSearchSiteLinearLayout);
        linearLayout.setVisibility(View.GONE);
    }

    private void tearDownNoSitesView()
    {
        ImageView imageView = (ImageView) findViewById(R.id.noSitesHintImageView);
        imageView.setVisibility(View.GONE);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sortSearchSiteLinearLayout);
        linearLayout.setVisibility(View.VISIBLE);
    }

    private void showRenameSiteDialog(String origName, String origDescription)
    {
        // The dialog receives the current site names and the site's present name and description.
        // setCancelable(false) stops a back press or an outside tap from dismissing it.
        RenameSiteDialogFragment renameDialog = new RenameSiteDialogFragment();
        renameDialog.setSiteList(mApplicationState.mDataManager.getSiteNames());
        renameDialog.setOrigSiteItems(origName, origDescription);
        renameDialog.setCancelable(false);
        // Show the Dialog.
        renameDialog.show(getFragmentManager(), "renameSite");
    }

    @Override
    public void onRenameSiteDialogConfirm(RenameSiteDialogFragment dialogFragment)
    {
        // The new values are read from the dialog's views at confirm time, so this must run while
        // the dialog still exists.
        Dialog d = dialogFragment.getDialog();
        EditText e1 = (EditText) d.findViewById(R.id.siteRenameEditText);
        EditText e2 = (EditText) d.findViewById(R.id.siteDescriptionEditText);

        Logger.logEvent(this, TAG, "Renamed site " + mCurrentSiteData.mSiteName + " to " + e1.getText().toString() + ".");

        mCurrentSiteData.mSiteName = e1.getText().toString();
        mCurrentSiteData.mSiteDescription = e2.getText().toString();
        mCurrentSiteData.markModified();

        // Only the menu row is redrawn, then the suggestions are rebuilt and the whole state is
        // saved.
        updateCurrentSiteListItem();
        updateSearchTerms();
        mApplicationState.storeState();
    }

    private void showAddSiteDialog()
    {
        AddSiteDialogFragment addDialog = new AddSiteDialogFragment();
        addDialog.setSiteList(mApplicationState.mDataManager.getSiteNames());
        Bundle args = new Bundle();
        // The name field is prefilled with createIncrementalName applied to the last created site
        // name. The dialog receives it under the Name key.
        args.putString("Name", createIncrementalName(mApplicationState.mDataManager.mLastCreatedSiteName));
        addDialog.setArguments(args);
        // Show the Dialog.
        addDialog.show(getFragmentManager(), "addSite");
    }

    @Override
    public void onAddSiteDialogConfirm(AddSiteDialogFragment dialogFragment)
    {
        Dialog d = dialogFragment.getDialog();
        EditText name = (EditText) d.findViewById(R.id.siteAddNameEditText);
        EditText desc = (EditText) d.findViewById(R.id.siteAddDescriptionEditText);
        SiteData newSite = new SiteData();
        newSite.mSiteName = name.getText().toString();
        newSite.mSiteDescription = desc.getText().toString();

        // addNewSite returns the index where the new site was placed, which need not be the end.
        // The insert notify and the scroll both use that index.
        int position = mApplicationState.mDataManager.addNewSite(newSite);

        Logger.logEvent(this, TAG, "Added site " + newSite.mSiteName + ".");

        // Called on every add: it does no harm when the hint is already hidden, and it is needed
        // for the first site.
        tearDownNoSitesView();
        mSiteListAdapter.notifyItemInserted(position);
        mSiteListLayoutManager.scrollToPosition(position);
        updateSearchTerms();
        mApplicationState.storeState();

        if (newSite.mSiteName.equals("Dump") && newSite.mSiteDescription.equals("Coverage")) {
            File coverageFile = new File("/mnt/sdcard/espresso_coverage.ec");
            try {
                Class<?> emmaRTClass = Class.forName("com.vladium.emma.rt.RT");
                Method dumpCoverageMethod =
                        emmaRTClass.getMethod("dumpCoverageData", coverageFile.getClass(),
                                              boolean.class, boolean.class);
                dumpCoverageMethod.invoke(null, coverageFile, false, false);
            }
            catch (Exception e) {
                Log.e("DumpCoverage", "Dump failure", e);
            }
        }
    }

    private void showDeleteSiteDialog(String origName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // An explicit Yes or No is needed, because the dialog cannot be dismissed with back or an
        // outside tap.
        builder.setMessage("Are you sure you want to delete site " + origName + "?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Logger.logEvent(SiteListActivity.this, TAG, "Deleted site " + mCurrentSiteData.mSiteName + ".");

                        // deleteSite returns the removed site's former index, which feeds the
                        // remove animation. The site removed is mCurrentSiteData, the one whose
                        // menu opened this dialog.
                        int position = mApplicationState.mDataManager.deleteSite(mCurrentSiteData);
                        mSiteListAdapter.notifyItemRemoved(position);
                        updateSearchTerms();
                        mApplicationState.storeState();

                        if (mApplicationState.mDataManager.numSites() == 0) {
                            setupNoSitesView();
                        }
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showLocationServiceDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage("Location information is not available.  Lights will have to be manually placed.  Do you want to turn on location services?")
                .setCancelable(false)
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Opens the system location settings. Availability is checked again only
                        // on the next onCreate, not on return.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void checkLocationAvailability()
    {
        // Both flags start as false, so a provider whose query throws counts as off.
        boolean gpsOn = false;
        boolean networkOn = false;
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ex) {}
        try {
            networkOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex) {}
        // The prompt appears only when neither GPS nor network location is enabled.
        if (!gpsOn && !networkOn) {
            showLocationServiceDialog();
        }
    }

    private void showAccessCodeDialog()
    {
        AccessCodeDialogFragment codeDialog = new AccessCodeDialogFragment();
        // Back and outside taps are ignored, so the user either confirms a code or reaches
        // onAccessCodeDialogCancel.
        codeDialog.setCancelable(false);
        codeDialog.show(getFragmentManager(), "accessCode");
    }

    @Override
    public void onAccessCodeDialogCancel()
    {
        // A missing access code blocks the list, so cancelling the code dialog closes this screen.
        finish();
    }

    @Override
    public void onAccessCodeDialogConfirm(AccessCodeDialogFragment dialogFragment)
    {
        EditText et = (EditText) dialogFragment.getDialog().findViewById(R.id.accessCodeEditText);
        mEnteredAccessCode = et.getText().toString();
        // The typed code is turned into a map token for the check. The final false marks a newly
        // entered code rather than a stored key, which checkAccessKey starts with true.
        String mapToken = mApplicationState.convertAccessCodeToToken(mEnteredAccessCode);

        mVerifyTaskFragment.startTask(mapToken, getMapId(), false);
    }

    private void checkAccessKey()
    {
        // A stored key is re-verified in the background (last argument true). Without one, the
        // user must enter an access code, unless its dialog came back with a recreated screen or
        // its check still runs.
        if (!mApplicationState.loadMapboxKey()) {
            if ((getFragmentManager().findFragmentByTag("accessCode") == null) && !mVerifyTaskFragment.taskInProgress()) {
                showAccessCodeDialog();
            }
        }
        else {
            mVerifyTaskFragment.startTask(mApplicationState.getMapAccessToken(), getMapId(), true);
        }
    }

    public void showVerifyProgressDialog(boolean cancelling)
    {
        // A new dialog is built on each call. Pressing an AlertDialog button dismisses it, so
        // Cancel closes the "Verifying" spinner, and the call below replaces it.
        mVerifyProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mVerifyProgressDialog.setTitle("Verification");
        // With cancelling false the dialog says "Verifying access code..." and offers Cancel. With
        // true it says "Cancelling..." and offers only Exit, which finishes the activity.
        if (cancelling) {
            mVerifyProgressDialog.setMessage("Cancelling...");
        }
        else {
            mVerifyProgressDialog.setMessage("Verifying access code...");
        }
        mVerifyProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mVerifyProgressDialog.setCancelable(false);
        if (!cancelling) {
            mVerifyProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mVerifyTaskFragment.cancelTask();
                    showVerifyProgressDialog(true);
                }
            });
        }
        else {
            mVerifyProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Exit", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            });
        }
        mVerifyProgressDialog.show();
    }

    public void onVerifyAccessCodePreExecute()
    {
        showVerifyProgressDialog(false);
    }

    public void onVerifyAccessCodeCancelled()
    {
        // The spinner is null if this instance never showed one. After a cancel, the user is asked
        // for a code again.
        if (mVerifyProgressDialog != null) {
            mVerifyProgressDialog.dismiss();
        }
        showAccessCodeDialog();
    }

    public void onVerifyAccessCodePostExecute(Integer result)
    {
        // The reported max zoom is taken only from a successful result (0) and only when it is
        // positive.
        if ((result.intValue() == 0) && (mVerifyTaskFragment.mReportedMaxZoomLevel > 0)) {
            mApplicationState.mCurrentMaxZoomLevel = mVerifyTaskFragment.mReportedMaxZoomLevel;
        }

        // The spinner also shows for a stored key's check when the screen was recreated meanwhile.
        if (mVerifyProgressDialog != null) {
            mVerifyProgressDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // A stored key means this was a background re-check: on success nothing is shown, and on
        // failure a notice appears but the screen stays usable. Without a stored key, a typed code
        // must pass the check before it is applied. A result of -2 gets the connection message,
        // and any other non-zero result gets the expired or invalid message.
        if (mApplicationState.loadMapboxKey()) {
            if (result.intValue() == 0) {
                // nothing to report on success
                return;
            }
            if (result.intValue() == -2) {
                builder.setMessage("Unable to connect to the Internet.  Maps may not be available.");
            }
            else {
                builder.setMessage("Map access has expired.  Please upgrade to the latest app version.");
            }
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
        }
        else {
            if (result.intValue() != 0) {
                if (result.intValue() == -2) {
                    builder.setMessage("Unable to connect to the Internet to verify the access code.");
                }
                else {
                    builder.setMessage("Access code is invalid.");
                }
                // After a failed entry, OK reopens the code dialog so the user can try again.
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        showAccessCodeDialog();
                    }
                });
            }
            else {
                // Applied only after a successful check, using the code kept from
                // onAccessCodeDialogConfirm.
                mApplicationState.applyAccessCode(mEnteredAccessCode);

                builder.setMessage("Access code accepted.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            }
        }
        // Each path that has not returned ends here, showing a dialog that back and outside taps
        // cannot dismiss.
        builder.setCancelable(false).create().show();
    }

    public void onAddSiteClicked(View v)
    {
        showAddSiteDialog();
    }

    public void onSortClicked(View v)
    {
        PopupMenu menu = new PopupMenu(this, v);
        menu.inflate(R.menu.site_sort_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();

                int sortType = -1;

                // selecting the current sort type again switches to the next (reverse) sort type
                switch(id) {
                    case R.id.sortSiteName:
                        sortType = DataManager.SORT_TYPE_NAME_ASCENDING;
                        break;
                    case R.id.sortLastCreated:
                        sortType = DataManager.SORT_TYPE_LAST_CREATED;
                        break;
                    case R.id.sortLastModified:
                        sortType = DataManager.SORT_TYPE_LAST_MODIFIED;
                        break;
                    case R.id.sortUnexportedLights:
                        sortType = DataManager.SORT_TYPE_UNEXPORTED_LIGHTS;
                        break;
                }
                // For example, choosing Name while the list is already sorted by
                // SORT_TYPE_NAME_ASCENDING passes that value plus one to sortSites. Each reverse
                // sort constant must therefore directly follow its forward one.
                if (mApplicationState.mDataManager.mLastSortType == sortType) {
                    sortType++;
                }
                mApplicationState.mDataManager.sortSites(sortType);
                // A sort reorders every row, so the whole list is redrawn. The new order is not
                // stored here.
                mSiteListAdapter.notifyDataSetChanged();

                return false;
            }
        });

        menu.show();
    }

    private class ListItemMenuOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The menu icon sits directly inside the row view. The row's tag holds the SiteData
            // that the adapter set in onBindViewHolder.
            View parent = (View) v.getParent();
            final SiteData siteData = (SiteData) parent.getTag();
            // Recorded so that rename, delete and export completion act on this row and site after
            // the sheet closes.
            mCurrentSitePosition = mSiteListRecyclerView.getChildLayoutPosition(parent);
            mCurrentSiteData = siteData;

            BottomSheet.Builder builder = new BottomSheet.Builder(SiteListActivity.this);
            // The export entry is always listed, and only its icon shows whether there are
            // unexported lights. Choosing it with none opens an explanatory dialog instead of the
            // export.
            if (siteData.getNumUnexportedLights() > 0) {
                builder.sheet(R.id.exportLights, R.drawable.ic_action_action_backup, R.string.export_menu_item_text);
            }
            else {
                builder.sheet(R.id.exportLights, R.drawable.ic_export_grey, R.string.export_menu_item_text);
            }
            builder.sheet(R.menu.site_action_menu).listener(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                        if (which == R.id.renameSite) {
                            showRenameSiteDialog(siteData.mSiteName, siteData.mSiteDescription);
                        }
                        else if (which == R.id.deleteSite) {
                            showDeleteSiteDialog(siteData.mSiteName);
                        }
                        else if (which == R.id.exportLights) {
                            if (siteData.getNumUnexportedLights() > 0) {
                                showExportLightsDialog(siteData);
                            }
                            else {
                                showNoUnexportedLightsDialog(siteData.mSiteName);
                            }
                        }
                        else if (which == R.id.detailsSite) {
                            mApplicationState.mCurrentSiteData = siteData;
                            Intent intent = new Intent(getBaseContext(), SiteDetailsActivity.class);
                            startActivity(intent);
                        }
                    }
                }).show();
        }
    }

    private class ListItemOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The tapped row and its site go into shared state for the details screen. onResume
            // redraws the list on return.
            mApplicationState.mCurrentSitePosition = mSiteListRecyclerView.getChildLayoutPosition(v);
            SiteData siteData = (SiteData) v.getTag();
            mApplicationState.mCurrentSiteData = siteData;
            Intent intent = new Intent(getBaseContext(), SiteDetailsActivity.class);
            startActivity(intent);
        }
    }
}
