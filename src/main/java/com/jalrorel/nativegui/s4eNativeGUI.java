/*
 * Builds Android dialogs and passes the user's choices back through static native methods. The
 * dialogs are a list picker, a toast, a loading spinner, a message box with an optional progress
 * bar, an input box with up to four text fields, and a promocode dialog. Layouts, styles and view
 * ids are looked up by name at runtime. Message and input boxes are built in steps: init inflates
 * a layout and makes a builder, add calls reveal hidden buttons or fields in that layout, show
 * creates the dialog, and remove dismisses it and clears the state. Views are prepared on the
 * calling thread, while creating, showing and dismissing are posted with runOnUiThread, so a
 * remove posted after a show runs after it.
 */
package com.jalrorel.nativegui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One field per dialog kind holds the dialog that is showing, so a second show of the same kind
 * replaces the reference that remove will dismiss.
 */
class s4eNativeGUI
{
	/**
	 * Taken once in the constructor and used for every resource lookup, while inflating, toasts
	 * and UI posting read LoaderActivity.m_Activity at each call.
	 */
	Activity activity;
	/**
	 * This and the other dialog fields below are assigned inside posted runnables, so they stay
	 * null until the UI thread has run the matching show.
	 */
	AlertDialog selectBox;
	ProgressBar progressBar;
	AlertDialog loadingIndicator;
	AlertDialog messageBox;
	AlertDialog inputBox;
	AlertDialog pairPromocode;
	/**
	 * Shared by s4eMessageBoxInit and all message-box add calls, which search this view tree; it
	 * must be set by init before any add call, and remove sets it back to null.
	 */
	View messageBoxLayout;
	View inputBoxLayout;
	/**
	 * Kept between init and show; show creates the dialog from it, and remove sets it to null so a
	 * later show does nothing until the next init.
	 */
	AlertDialog.Builder messageBoxBuilder;
	AlertDialog.Builder inputBoxBuilder;

	/**
	 * getIdentifier looks up layouts, ids and styles by name in this activity's package and
	 * returns 0 when a name is not found.
	 */
	public s4eNativeGUI()
	{
		activity = LoaderActivity.m_Activity;
	}

	/************************** SelectBox ******************************/
	//Show select box
	public void s4eSelectBoxShow(final String[] items, final int size, final int selected)
	{
		// When the activity is finishing, nothing is built or posted and selectBox keeps its
		// previous value.
		if(LoaderActivity.m_Activity.isFinishing())
		{
			return;
		}
		// The dialog theme comes from the style named SDL_Dialog, which the input, progress and
		// promocode dialogs also use.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, activity.getResources().getIdentifier("SDL_Dialog", "style", activity.getPackageName()));
		LayoutInflater mInflater = LayoutInflater.from(LoaderActivity.m_Activity);
		View view = mInflater.inflate(activity.getResources().getIdentifier("native_gui_list_layout", "layout", activity.getPackageName()), null);
		ListView listContent = (ListView)view.findViewById(activity.getResources().getIdentifier("ListContent", "id", activity.getPackageName()));
		
		// The items array both sets the row count and supplies each row's text; getView reuses
		// convertView when one is given and inflates the item layout only for new rows.
		listContent.setAdapter(new ArrayAdapter<Object>(LoaderActivity.m_Activity, activity.getResources().getIdentifier("native_gui_list_item_layout", "layout", activity.getPackageName()), activity.getResources().getIdentifier("ListTextView", "id", activity.getPackageName()), items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater mInflater = LayoutInflater.from(LoaderActivity.m_Activity);
					convertView = mInflater.inflate(activity.getResources().getIdentifier("native_gui_list_item_layout", "layout", activity.getPackageName()), parent, false);
				}

				TextView tv = (TextView)convertView.findViewById(activity.getResources().getIdentifier("ListTextView", "id", activity.getPackageName()));
				// A row layout without ListTextView is returned unchanged instead of failing.
				if(tv != null) tv.setText(items[position]);
				return convertView;
			}
		});
		
		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the zero-based index into items: for {"Easy","Hard"}, tapping Hard
				// reports 1. The dialog stays open after a tap until s4eSelectBoxRemove is called.
				s4eNativeGUISelectBoxPressedItem(position);
			}
		});
		// With cancelable off and touches outside ignored, neither the back key nor an outside tap
		// closes the box, so a remove call is the only way to close it.
		builder.setCancelable(false);
		builder.setView(view);
		// Only creation and showing run on the UI thread; the builder and views above were
		// prepared on the caller's thread.
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				selectBox = builder.create();
				selectBox.setCanceledOnTouchOutside(false);
				selectBox.show();
			}
		});
	}
	//Remove SelectBox
	public void s4eSelectBoxRemove()
	{
		// on the UI thread, after the box that a show posted there
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// A remove with no box shown, or a second remove, finds null and does nothing.
				if(selectBox != null)
				{
					selectBox.dismiss();
					selectBox = null;
				}
			}
		});
	}
	/************************* PopUpBox ********************************/
	//Create and show popup box
	public void s4ePopUpBoxShow(final String message, final int duration)
	{
		// duration goes straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT (0)
		// or Toast.LENGTH_LONG (1).
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LoaderActivity.m_Activity, message, duration).show();
			}
		});
	}
	/*************************** ProgressIndicator *********************/
	//Create and show progress indicator
	public void s4eProgressIndicatorShow()
	{
		// An indicator already assigned is dismissed before a new one is built, so back-to-back
		// shows replace the spinner instead of stacking two.
		if(loadingIndicator != null)
		{
			loadingIndicator.dismiss();
		}
		View view = LayoutInflater.from(LoaderActivity.m_Activity).inflate(activity.getResources().getIdentifier("native_gui_progress_layout", "layout", activity.getPackageName()), null);
		// The builder keeps its default cancelable setting, so only touches outside the spinner
		// are blocked.
		final AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.m_Activity, activity.getResources().getIdentifier("SDL_Dialog", "style", activity.getPackageName()));
		builder.setView(view);
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				loadingIndicator = builder.create();
				loadingIndicator.setCanceledOnTouchOutside(false);
				loadingIndicator.show();			
			}
		});
	}
	//Remove progress indicator
	public void s4eProgressIndicatorRemove()
	{
		// on the UI thread, after the indicator that a show posted there
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if(loadingIndicator != null)
				{
					loadingIndicator.dismiss();
				}
				// Cleared even when nothing was shown, so the next show starts from null.
				loadingIndicator = null;
			}
		});
	}
	/*************************** MessageBox ****************************/
	//Create message box and set title, message and progress bar state
	public void s4eMessageBoxInit(final String title, final String message, final boolean showProgress)
	{
		// Each init inflates a fresh layout, so buttons and the progress bar from an earlier box
		// do not carry over.
		messageBoxLayout = LayoutInflater.from(LoaderActivity.m_Activity).
			inflate(activity.getResources().getIdentifier("native_gui_message_dialog_layout", "layout", activity.getPackageName()), null);
		// Unlike the other dialogs here, this builder is made without the SDL_Dialog style.
		messageBoxBuilder = new AlertDialog.Builder(LoaderActivity.m_Activity);
		messageBoxBuilder.setView(messageBoxLayout);
		
		TextView titleView = (TextView)messageBoxLayout.findViewById(activity.getResources().getIdentifier("MessageDialogTitle", "id", activity.getPackageName()));
		titleView.setText(title);
		
		TextView messageView = (TextView)messageBoxLayout.findViewById(activity.getResources().getIdentifier("MessageDialogMessage", "id", activity.getPackageName()));
		messageView.setText(message);
		
		// Only here is progressBar set and made visible; s4eMessageBoxSetProgress updates only the
		// bar found here.
		if(showProgress)
		{
			progressBar = (ProgressBar)messageBoxLayout.findViewById(activity.getResources().getIdentifier("MessageDialogProgress", "id", activity.getPackageName()));
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	//Add a button to the dialog
	public void addMessageBoxButton(final String title, final int index, final int id)
	{
		// Makes the shared row of default buttons visible whichever slot is being filled.
		RelativeLayout defaultLayout = (RelativeLayout)messageBoxLayout.findViewById(activity.getResources().getIdentifier("sdl_buttons_default", "id", activity.getPackageName()));
		defaultLayout.setVisibility(ProgressBar.VISIBLE);
		Button button = (Button)messageBoxLayout.findViewById(id);
		// A slot is filled only while it is still GONE, so each of the three default slots takes
		// one button per layout.
		if(button != null && button.getVisibility() == ProgressBar.GONE)
		{
			button.setVisibility(ProgressBar.VISIBLE);
			button.setText(title);
			// The view id is replaced by the caller's index, so the click handler reports it
			// through v.getId(). After this the resource id no longer finds the button, so a
			// repeat call for the same slot has no effect.
			button.setId(index);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// For example, a positive button added with index 2 reports 2 when tapped. The
					// dialog is not dismissed by the tap.
					s4eNativeGUIMessageBoxPressedItem(v.getId());
				}
			});
		}
	}
	//Add positive button
	public void s4eMessageBoxAddPositiveButton(final String title, final int index)
	{
			// Positive, negative and neutral differ only in which slot id from the layout is
			// passed.
			addMessageBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_positive", "id", activity.getPackageName()));
	}
	//Add negative button
	public void s4eMessageBoxAddNegativeButton(final String title, final int index)
	{
			addMessageBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_negative", "id", activity.getPackageName()));
	}
	//Add neutral button
	public void s4eMessageBoxAddNeutralButton(final String title, final int index)
	{
			addMessageBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_neutral", "id", activity.getPackageName()));
	}
	//Add stacked button
	public void s4eMessageBoxAddStackedButton(final String title, final int index)
	{
		// Stacked buttons fill slots MessageDialogButtonStacked_1 to _4 in order, taking the first
		// still hidden. A fifth call shows the container but adds nothing.
		LinearLayout stackedLayout = (LinearLayout)messageBoxLayout.findViewById(activity.getResources().getIdentifier("MessageDialogButtonsLayout", "id", activity.getPackageName()));
		stackedLayout.setVisibility(ProgressBar.VISIBLE);
		for(int i = 1; i <= 4; i++)
		{
			Button button = (Button)messageBoxLayout.findViewById(activity.getResources().getIdentifier("MessageDialogButtonStacked_"+i, "id", activity.getPackageName()));
			if(button != null && button.getVisibility() == ProgressBar.GONE)
			{
				button.setVisibility(ProgressBar.VISIBLE);
				button.setText(title);
				button.setId(index);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						s4eNativeGUIMessageBoxPressedItem(v.getId());
					}
				});
				// Stops after one slot so each call adds exactly one button.
				break;
			}
		}
	}
	
	//Set progress value for progress bar
	public void s4eMessageBoxSetProgress(final int progressValue)
	{
		// Ignored when init was called without a progress bar or after remove. The value is read
		// against the bar's maximum, which is 100 unless the layout sets another.
		if(progressBar != null)
		{
			progressBar.setProgress(progressValue);
		}
	}
	//Show message box
	public void s4eMessageBoxShow()
	{
		// Without a prior init, or after remove, nothing is shown.
		if(messageBoxBuilder != null)
		{
			// Captured in a local so the posted runnable still has the builder even if remove sets
			// the field to null before it runs.
			final AlertDialog.Builder builder = messageBoxBuilder;
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					messageBox = builder.create();
					messageBox.setCanceledOnTouchOutside(false);
					messageBox.show();
				}
			});
		}
	}
	//Remove message box
	public void  s4eMessageBoxRemove()
	{
		// The dismiss is posted only when a builder exists, but the layout and progress bar are
		// cleared in every case.
		if(messageBoxBuilder != null)
		{
			// on the UI thread, after the box that a show posted there
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					if(messageBox != null)
					{
						messageBox.dismiss();
					}
					messageBox = null;
				}
			});
			// Cleared at once on the calling thread, so add or show calls made after this do
			// nothing until the next init.
			messageBoxBuilder = null;
		}
		messageBoxLayout = null;
		progressBar = null;
	}
	/*************************** InputBox ******************************************/
	//Create input box and set title and message
	public void s4eInputBoxInit(String title, String message)
	{
		// Each init inflates a fresh layout, so fields and buttons from an earlier box are gone.
		inputBoxLayout = LayoutInflater.from(LoaderActivity.m_Activity).
			inflate(activity.getResources().getIdentifier("native_gui_input_dialog_layout", "layout", activity.getPackageName()), null);
		inputBoxBuilder = new AlertDialog.Builder(LoaderActivity.m_Activity, activity.getResources().getIdentifier("SDL_Dialog", "style", activity.getPackageName()));
		inputBoxBuilder.setView(inputBoxLayout);
		
		TextView titleView = (TextView)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogTitle", "id", activity.getPackageName()));
		titleView.setText(title);
		
		TextView messageView = (TextView)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogMessage", "id", activity.getPackageName()));
		messageView.setText(message);
	}
	//Add button to the dialog
	public void addInputBoxButton(final String title, final int index, final int id)
	{
		// Same slot rules as the message box: the default row is revealed and a slot is filled
		// only while it is GONE.
		RelativeLayout defaultLayout = (RelativeLayout)inputBoxLayout.findViewById(activity.getResources().getIdentifier("sdl_buttons_default", "id", activity.getPackageName()));
		defaultLayout.setVisibility(ProgressBar.VISIBLE);
		Button button = (Button)inputBoxLayout.findViewById(id);
		if(button != null && button.getVisibility() == ProgressBar.GONE)
		{
			button.setVisibility(ProgressBar.VISIBLE);
			button.setText(title);
			button.setId(index);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// At tap time this reads every field that s4eInputBoxAddField made visible, in
					// slot order 1 to 4. For example, with two fields holding "bob" and "pw", a
					// button of index 0 reports {"bob","pw"} and 0.
					List<String> inputValues = new ArrayList<String>();
					for(int i = 1; i <= 4; i++)
					{
						EditText textEdit = (EditText)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogEditText_"+i, "id", activity.getPackageName()));
						if(textEdit != null && textEdit.getVisibility() == ProgressBar.VISIBLE)
						{
							inputValues.add(textEdit.getText().toString());
						}
					}
					// The array length equals the number of visible fields and is zero when none
					// were added.
					String[] inputValuesArray = inputValues.toArray(new String[inputValues.size()]);
					s4eNativeGUIInputBoxPressedItem(inputValuesArray, v.getId());
				}
			});
		}
	}
	//Add positive button to the dialog
	public void s4eInputBoxAddPositiveButton(final String title, final int index)
	{
			addInputBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_positive", "id", activity.getPackageName()));
	}
	//Add negative button to the dialog
	public void s4eInputBoxAddNegativeButton(final String title, final int index)
	{
			addInputBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_negative", "id", activity.getPackageName()));
	}
	//Add neutral button to the dialog
	public void s4eInputBoxAddNeutralButton(final String title, final int index)
	{
			addInputBoxButton(title, index, activity.getResources().getIdentifier("sdl_button_neutral", "id", activity.getPackageName()));
	}
	//Add stacked button to the dialog
	public void s4eInputBoxAddStackedButton(final String title, final int index)
	{
		// Stacked input buttons fill InputDialogButtonStacked_1 to _4 in order and, when tapped,
		// collect field values the same way as the default buttons.
		LinearLayout stackedLayout = (LinearLayout)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogButtonsLayout", "id", activity.getPackageName()));
		stackedLayout.setVisibility(ProgressBar.VISIBLE);
		for(int i = 1; i <= 4; i++)
		{
			Button button = (Button)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogButtonStacked_"+i, "id", activity.getPackageName()));
			if(button != null && button.getVisibility() == ProgressBar.GONE)
			{
				button.setVisibility(ProgressBar.VISIBLE);
				button.setText(title);
				button.setId(index);
				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						List<String> inputValues = new ArrayList<String>();
						for(int i = 1; i <= 4; i++)
						{
							EditText textEdit = (EditText)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogEditText_"+i, "id", activity.getPackageName()));
							if(textEdit != null && textEdit.getVisibility() == ProgressBar.VISIBLE)
							{
								inputValues.add(textEdit.getText().toString());
							}
						}
						String[] inputValuesArray = inputValues.toArray(new String[inputValues.size()]);
						s4eNativeGUIInputBoxPressedItem(inputValuesArray, v.getId());
					}
				});
				// Stops after filling one slot so each call adds one button.
				break;
			}
		}
	}
	//Add field for text input
	public void s4eInputBoxAddField(final String hint, final int inputType)
	{
		// Fields are revealed in slot order, so the order of add calls sets the order of values in
		// the reported array; a fifth call is ignored.
		for(int i = 1; i <= 4; i++)
		{
			EditText textEdit = (EditText)inputBoxLayout.findViewById(activity.getResources().getIdentifier("InputDialogEditText_"+i, "id", activity.getPackageName()));
			if(textEdit != null && textEdit.getVisibility() == ProgressBar.GONE)
			{
				textEdit.setHint(hint);
				textEdit.setVisibility(ProgressBar.VISIBLE);
				// Only type 1 switches the field to password input; any other value keeps the
				// input type from the layout.
				if(inputType == 1)//Password
				{
					textEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				return;
			}
		}
	}
	//Show dialog
	public void s4eInputBoxShow()
	{
		if(inputBoxBuilder != null)
		{
			// Captured in a local so a later remove cannot null the builder before the runnable
			// creates the dialog.
			final AlertDialog.Builder builder = inputBoxBuilder;
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					inputBox = builder.create();
					inputBox.setCanceledOnTouchOutside(false);
					inputBox.show();
				}
			});
		}
	}
	//Remove dialog
	public void s4eInputBoxRemove()
	{
		// Unlike the message box, the layout is cleared only when a builder exists.
		if(inputBoxBuilder != null)
		{
			// on the UI thread, after the box that a show posted there
			LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					if(inputBox != null)
					{
						inputBox.dismiss();
					}
					inputBox = null;
				}
			});
			// Cleared on the calling thread right away, so later add or show calls need a new
			// init.
			inputBoxBuilder = null;
			inputBoxLayout = null;
		}
	}

	/*************************** PairPromocode ****************************/
	//Create and show dialog to pair promocodes
	public void s4ePairPromocodeShow(String titleMessage, String message, String promocode, String copyButton, String codeButton, String cancelButton)
	{
		// Built and shown in one call, with no init step and no state kept apart from the dialog
		// itself.
		View view = LayoutInflater.from(LoaderActivity.m_Activity).inflate(activity.getResources().getIdentifier("native_gui_pair_promocode_layout", "layout", activity.getPackageName()), null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.m_Activity, activity.getResources().getIdentifier("SDL_Dialog", "style", activity.getPackageName()));
		builder.setView(view);
		
		TextView titleView = (TextView) view.findViewById(activity.getResources().getIdentifier("PairPromocodeTitle", "id", activity.getPackageName()));
		titleView.setText(titleMessage);
		
		EditText codeEdit = (EditText) view.findViewById(activity.getResources().getIdentifier("PairPromocodeTextField", "id", activity.getPackageName()));
		codeEdit.setText(promocode);

		Button copyButtonControl = (Button) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonCopy", "id", activity.getPackageName()));
		copyButtonControl.setText(copyButton);
		copyButtonControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each control reports a fixed string code, and the native handler tells the
				// buttons apart only by that string.
				s4eNativeGUIPairPromocodePressedItem("bCopy");
			}
		});
		
		TextView messageView = (TextView) view.findViewById(activity.getResources().getIdentifier("PairPromocodeTextView", "id", activity.getPackageName()));
		messageView.setText(message);
		
		Button codeButtonControl = (Button) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonEnter", "id", activity.getPackageName()));
		codeButtonControl.setText(codeButton);
		codeButtonControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("bECode");
			}
		});

		Button cancelButtonControl = (Button) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonCancel", "id", activity.getPackageName()));
		cancelButtonControl.setText(cancelButton);
		cancelButtonControl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("bCancel");
			}
		});

		// The image buttons get click handlers but no text from the caller.
		ImageButton mailButton = (ImageButton) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonMail", "id", activity.getPackageName()));
		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("bMail");
			}
		});
		ImageButton facebookButton = (ImageButton) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonFacebook", "id", activity.getPackageName()));
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("1");
			}
		});
		ImageButton twitterButton = (ImageButton) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonTwitter", "id", activity.getPackageName()));
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("2");
			}
		});
		ImageButton vkButton = (ImageButton) view.findViewById(activity.getResources().getIdentifier("PairPromocodeButtonVk", "id", activity.getPackageName()));
		vkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				s4eNativeGUIPairPromocodePressedItem("0");
			}
		});
		
		// The builder keeps its default cancelable setting; only outside touches are blocked.
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				pairPromocode = builder.create();
				pairPromocode.setCanceledOnTouchOutside(false);
				pairPromocode.show();			
			}
		});
	}
	//Remove dialog
	public void s4ePairPromocodeRemove()
	{
		// on the UI thread, after the dialog that a show posted there
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				// A remove with no dialog shown does nothing.
				if(pairPromocode != null)
				{
					pairPromocode.dismiss();
					pairPromocode = null;
				}
			}
		});
	}

	/**
	 * Implemented in native code and called from the click listeners above, so each call arrives
	 * on the UI thread.
	 */
	public static native void s4eNativeGUISelectBoxPressedItem(int index);
	public static native void s4eNativeGUIMessageBoxPressedItem(int index);
	public static native void s4eNativeGUIInputBoxPressedItem(String[] input, int index);
	public static native void s4eNativeGUIPairPromocodePressedItem(String op);
}
