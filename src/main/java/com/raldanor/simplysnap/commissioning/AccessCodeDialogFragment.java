package com.raldanor.simplysnap.commissioning;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

//------------------------------------------------------------------------------
/**
* Class to manage the access code dialog fragment.
*
*/
public class AccessCodeDialogFragment extends DialogFragment
{
	// Listener notified when the user cancels or confirms the dialog
	AccessCodeDialogFragmentListener mListener;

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
		// Let the base class finish attaching before the activity is cast and stored as the
		// listener.
		super.onAttach(activity);
		try
		{
			// Every hosting activity must implement the listener; the cast fails at attach time,
			// not at the first click.
			mListener = (AccessCodeDialogFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			// This rethrows with the activity's name so the failing host is obvious, replacing the
			// bare cast message.
			throw new ClassCastException(activity.toString()
					+ " must implement AccessCodeDialogFragmentListener");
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
		// Build the access code dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.AppCompatAlertDialogStyle);

		// The view is inflated with no parent, so the dialog frame, not a container, decides its
		// size.
		LinearLayout wrapper = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.access_code_dialog_fragment, null);

		builder.setTitle("Enter Access Code").setView(wrapper)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						mListener.onAccessCodeDialogCancel();
					}
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The listener gets this fragment so it can reach the dialog and read the
						// entered code.
						mListener.onAccessCodeDialogConfirm(AccessCodeDialogFragment.this);
					}
				});

		return builder.create();
		}
	
	//------------------------------------------------------------------------------
	/**
	 * A callback interface that all activities containing instances of this
	 * class must implement to get notified of user selections.
	 */
	public interface AccessCodeDialogFragmentListener
	{
		// Called when the positive (Ok) button is clicked
		public void onAccessCodeDialogConfirm(AccessCodeDialogFragment fragment);

		// Called when the negative (Cancel) button is clicked
		public void onAccessCodeDialogCancel();
		}
	}
