package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

//------------------------------------------------------------------------------
/**
* Class to manage the add site dialog fragment.
*
*/
public class AddSiteDialogFragment extends DialogFragment
{
	// Listener notified when the user confirms the dialog
	private AddSiteDialogFragmentListener mListener;

	// An array containing existing site names
	private ArrayList<String> mSiteNames;

	//------------------------------------------------------------------------------
	/**
	 * Set the list of currently defined site names.  This is used to prohibit
	 * the user from adding a site with a duplicate name.
	 */
	public void setSiteList(ArrayList<String> siteNames)
	{
		// The list is kept by reference, not copied. It must be set before the user edits the
		// name; while it is null, no duplicate check runs.
		mSiteNames = siteNames;
	}
	
	//------------------------------------------------------------------------------
	/**
	 * Called with the activity is first associated with the fragment.  This
	 * confirms that we have implemented the listener interface.
	 *
	 * @param activity The main activity
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The host activity must implement the listener, or attaching fails here.
			mListener = (AddSiteDialogFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement AddSiteDialogFragmentListener");
		}
	}

	//------------------------------------------------------------------------------
	/**
	 * Called by the activity to create the dialog.
	 *
	 * @return the dialog that was just created
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Build the add site dialog fragment
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.AppCompatAlertDialogStyle);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Get the dialog layout and cache some views
		View dialogView = inflater.inflate(R.layout.site_add_dialog_fragment, null);
		final EditText siteName = (EditText) dialogView.findViewById(R.id.siteAddNameEditText);			
		// This needs arguments to have been set on the fragment. With no "Name" entry the field
		// starts with placeholder text. This initial value is checked once the dialog shows.
		siteName.setText(getArguments().getString("Name", "Site name"));
		siteName.setHighlightColor(this.getResources().getColor(R.color.company_color));
		builder.setTitle("Add Site").setView(dialogView)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Add", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The listener gets the fragment and reads the name from the dialog
						// itself.
						mListener.onAddSiteDialogConfirm(AddSiteDialogFragment.this);
					}
				});

		// Create this dialog here so that we can look up buttons by ID in the text watcher
		final AlertDialog dlg = builder.create();
		
		// Show the soft keyboard when the dialog opens
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Display the site duplicate text when the text is edited
		final TextView duplicate = (TextView) dialogView.findViewById(R.id.siteDuplicateNameTextView);			
		// The dialog is created before this watcher is added, so the watcher can reach its button
		// through the captured dialog.
		siteName.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Get the site name with the white space truncated
				String newName = s.toString().trim();
				// The Add button stays untouched while no site list has been given.
				boolean isEnabled = false;
				if (mSiteNames != null)
				{
					boolean hasDuplicateName = false;
					for (String nextName : mSiteNames)
					{
						// Names are compared exactly after trimming, so case differences count as
						// distinct names.
						if (newName.equals(nextName))
						{
							hasDuplicateName = true;
							break;
						}
					}
					duplicate.setVisibility(hasDuplicateName ? View.VISIBLE : View.INVISIBLE);
					// An empty or all-blank name disables Add even when it is not a duplicate.
					isEnabled = (newName.length() > 0) && !hasDuplicateName;
					// This runs after a user edit or once the dialog is shown, when its button
					// exists.
					dlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isEnabled);
					}
				}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Check the pre-filled name like a typed one as soon as the Add button exists
		dlg.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				siteName.setText(siteName.getText());
			}
		});

		// Return the prepared dialog
		return dlg;
	}

	//------------------------------------------------------------------------------
	/**
	 * A callback interface that all activities containing instances of this
	 * class must implement to get notified of user selections.
	 */
	public interface AddSiteDialogFragmentListener
	{
		// Called when the positive (Add) button is clicked
		public void onAddSiteDialogConfirm(AddSiteDialogFragment fragment);
		}
	}
