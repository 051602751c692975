/*
 * Holds one form field of a visit: a persisted row whose label, type, flags, numeric bounds and
 * pipe-joined choice list are filled from a JSON node by merge() and saved through the DAO. At
 * display time print() picks a builder from the type string, inflates that field's row on the UI
 * thread and appends it to the form's LinearLayout, tagged with the FieldValue id. Each builder
 * pre-fills the input from the FieldValue, locks it when the field is not editable or the visit
 * status has reached STATUS_COMPLETED, and on user input calls FieldValue.updateValue and then
 * FormActivity.reprintPage. reprint() swaps in a freshly built row at a given index, for the
 * photo, QR code and hand-drawing types only. The cast to FormActivity means the Context handed to
 * print and reprint must be that activity.
 */
package com.brisalia.crit.database.model;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.interfaces.ICalendarCallback;
import com.brisalia.crit.tools.BitmapHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Field
{   

	/**
	 * Type strings compared with the stored type in print() and reprint(); merge() copies the type
	 * from the JSON node unchanged, so a field only renders when its JSON type equals one of these
	 * values exactly.
	 */
	public static String TYPE_NUMBER 		= "number";
	public static String TYPE_INTEGER 		= "integer";
	public static String TYPE_INTEGER_SMALL = "smallint";
	public static String TYPE_DATE 			= "date";
	public static String TYPE_DATETIME 		= "datetime";
	public static String TYPE_TIME 			= "time";
	public static String TYPE_DURATION		= "duration";
	public static String TYPE_TEXT 			= "text";
	public static String TYPE_CHECKBOX 		= "checkbox";
	public static String TYPE_RADIO 		= "radio";
	public static String TYPE_SELECT 		= "select";
	public static String TYPE_PHOTO 		= "photo";
	public static String TYPE_COMMENT 		= "comment";
	public static String TYPE_IMAGE 		= "image";
	public static String TYPE_QRCODE 		= "qrcode";
	public static String TYPE_HANDDRAW 		= "handdraw";
	
    @DatabaseField(canBeNull = false) public String 	label;
    @DatabaseField(canBeNull = false) public String 	type;
    /**
     * Choice options kept as one pipe-separated string, for example "Yes|No|Maybe"; read them
     * through getChoices() rather than directly.
     */
    @DatabaseField(canBeNull = true)  private String 	choices;
    @DatabaseField(canBeNull = false) public Boolean 	editable;
    @DatabaseField(canBeNull = false) public Boolean 	mandatory;
    @DatabaseField(canBeNull = true)  public Integer 	minValue;
    @DatabaseField(canBeNull = true)  public Integer 	maxValue;
    @DatabaseField(canBeNull = true)  public Integer 	resolution;
    /**
     * Owning visit; the column definition declares a cascading delete on Visit(id), and the
     * builders read visit.status to decide whether inputs are locked.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, columnName = "visit_id", columnDefinition = "integer references Visit(id) on delete cascade") public Visit visit;

    /**
     * Primary key built in merge() as the visit id, a dash and the source id, so the same source
     * field under two visits gives two distinct rows, e.g. visit 12 and source "7" give "12-7".
     */
    @DatabaseField(id = true) 			public String id;
    @DatabaseField(canBeNull = false) 	public String sourceId;
    
    /**
     * Created again by each printCheckbox() call and shared by every checkbox of this field, so
     * one pending reprint can be cancelled by a later toggle.
     */
    public Handler checkboxHandler  	= null;
   
	public Field()
	{
	
	}
	
	/**
	 * Splits the stored string on the pipe character, escaped because split() takes a regex where
	 * a bare pipe means alternation; "a|b|c" gives [a, b, c]. A null or empty string gives an
	 * empty list, and trailing empty entries are dropped by String.split, so "a||" gives [a]. The
	 * non-empty result comes from Arrays.asList and is fixed-size, so callers copy it before
	 * adding or removing items.
	 */
	public List<String> getChoices() {

		// Returned list if nothing found
		List<String> list = new ArrayList<String>();

		// If choices is not null and has content..
		if (this.choices != null && !this.choices.isEmpty()) {

			// Build list from choices split text ("\\|")
			list = Arrays.asList(this.choices.split("\\|"));
		}
		
		return list;
	}

	// Return position in choice list from a value
	public Integer getChoicePosition(String choice) {

		// Linear scan returning the zero-based index of the first choice equal to the value, or -1
		// when none matches; with duplicate choices the first match wins. For choices "a|b|c", "c"
		// gives 2 and "d" or null gives -1.
		Integer i = 0;
		for (String c : this.getChoices()) {
			if (c.equals(choice)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	// Set choices for this field
	public void setChoices(List<String> list)
	{
		// Joins the decoded list items with a pipe between each pair and none at the end, so [x,
		// y] becomes "x|y" and an empty list stores an empty string. A decoded item that itself
		// contains a pipe will come back from getChoices() as two separate options.
		String c = "";
		for (int i = 0; i < list.size(); i++) {

			c += Core.decodeValue(list.get(i)) + (i != list.size()-1 ? "|" : "");
		}

		this.choices = c;
	}

	// Set choices for this field
	public void setChoices(String _choices) {
		// Stores the raw pipe-separated string as given, without decoding.
		this.choices = _choices;
	}

	// Merge a field with a given node
	public void merge(Visit parent, JsonNode node) throws SQLException 
	{
		// The parent must be set first, because the composite id on the next lines reads
		// this.visit.id.
		this.visit		= parent;
		
		Core.getInstance(null).debug("[Field]> Entering field merge");
		
		// The node must carry "id", "label", "type", "editable" and "mandatory"; these are read
		// without a presence check.
		this.id 		= this.visit.id + "-" + node.get("id").getValueAsText();
		this.sourceId   = node.get("id").getValueAsText();
		
    	this.label 		= Core.decodeValue( node.get("label").getValueAsText() );
    	this.type 		= node.get("type").getValueAsText();
    	this.editable 	= node.get("editable").getValueAsBoolean();
    	this.mandatory 	= node.get("mandatory").getValueAsBoolean();

    	
    	// Resolution falls back to 0 when the node has no "resolution" key.
    	this.resolution = 0;
    	if( node.has("resolution"))
    		this.resolution = node.get("resolution").getValueAsInt();
    	
    	// minValue and maxValue are only assigned when the key exists, so an absent bound keeps
    	// whatever value this object already held.
    	if( node.get("minValue") != null)
    		this.minValue 	= node.get("minValue").getValueAsInt();
    	
    	if( node.get("maxValue") != null)
    		this.maxValue 	= node.get("maxValue").getValueAsInt();
    	
    	// Choices are replaced only when "choices" is a JSON array; each element is read as text,
    	// and setChoices decodes and pipe-joins them.
    	if(node.get("choices") != null && node.get("choices").isArray())
    	{
    		List<String> choicelist = new ArrayList<>();
    		
    		for (int i = 0; i < node.get("choices").size(); i++) {
    			choicelist.add( node.get("choices").get(i).getValueAsText() );
			}
    		
    		this.setChoices(choicelist);
    	}

		Core.getInstance(null).debug("[Field]> Leaving field merge");
		// createOrUpdate matches on the composite id, so merging the same source field for the
		// same visit again updates the existing row instead of adding one.
		Core.getInstance(null).getDaoManager().getFieldDao().createOrUpdate(this); 
	}
	
	/**
	 * Rebuilds the row at viewIndex for the photo, QR code and hand-drawing types and returns
	 * without touching the layout for every other type. The work is posted to the UI thread
	 * because it changes the view tree.
	 */
	public void reprint(final Context ctx, final LinearLayout root, final Integer viewIndex, final FieldValue fieldvalue) {
		
		// The Context is cast to FormActivity, so any other Context throws ClassCastException
		// here.
		FormActivity act = (FormActivity) ctx;
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				View v = null;
				
				// Builds the replacement first and tags it with the FieldValue id, the same tag
				// print() sets.
				if (type.equals(TYPE_PHOTO))
					v = printPhoto(ctx, root, fieldvalue);
				
				else if (type.equals(TYPE_QRCODE))
					v = printQrcode(ctx, root, fieldvalue);

				else if (type.equals(TYPE_HANDDRAW))
					v = printHanddraw(ctx, root, fieldvalue);
				
				else
					return;

				// Add tag identifier etc...
				v.setTag(fieldvalue.id);
				
				// Removing and then adding at the same index keeps the row in its place among its
				// siblings.
				root.removeViewAt(viewIndex);
				
				root.addView(v, viewIndex);
			}
		});	
	}
	
	/**
	 * Builds one row for this field and appends it to the end of root, so rows appear in the order
	 * print() is called. Runs on the UI thread through runOnUiThread, which executes at once when
	 * already called on that thread.
	 */
	public void print(final Context ctx, final LinearLayout root, final FieldValue fieldvalue)
	{
		FormActivity act = (FormActivity) ctx;
		// The Context must be the FormActivity, because builders later call its reprintPage when a
		// value changes.
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				ViewGroup v = null;
				
				if( type.equals(TYPE_NUMBER))
					v = printNumber(ctx, root, fieldvalue);
				else if(type.equals(TYPE_INTEGER))
					v = printInteger(ctx, root, fieldvalue);
				else if(type.equals(TYPE_INTEGER_SMALL))
					v = printSmallInteger(ctx, root, fieldvalue);
				else if( type.equals(TYPE_DATE))
					v = printDate(ctx, root, fieldvalue);
				else if( type.equals(TYPE_DATETIME ))
					v = printDateTime(ctx, root, fieldvalue);
				else if( type.equals(TYPE_TIME))
					v = printTime(ctx, root, fieldvalue);
				else if( type.equals(TYPE_DURATION))
					v = printDuration(ctx, root, fieldvalue);
				else if( type.equals(TYPE_TEXT))
					v = printText(ctx, root, fieldvalue);
				else if( type.equals(TYPE_CHECKBOX))
					v = printCheckbox(ctx, root, fieldvalue);
				else if( type.equals(TYPE_RADIO))
					v = printRadio(ctx, root, fieldvalue);
				else if( type.equals(TYPE_SELECT))
					v = printSelect(ctx, root, fieldvalue);
				else if( type.equals(TYPE_PHOTO))
					v = printPhoto(ctx, root, fieldvalue);
				else if( type.equals(TYPE_COMMENT))
					v = printComment(ctx, root, fieldvalue);
				else if( type.equals(TYPE_IMAGE))
				{
					// Image fields are logged and skipped, adding nothing to the layout.
					Core.getInstance(null).debug("[Field] Type <Image> not yet implemented");
					return;
				}
				else if( type.equals(TYPE_QRCODE))
					v = printQrcode(ctx, root, fieldvalue);
				else if( type.equals(TYPE_HANDDRAW))
					v = printHanddraw(ctx, root, fieldvalue);
				else
				{
					// Any type not in the list is logged and skipped in the same way, so an
					// unexpected type string leaves no gap or error in the form.
					Core.getInstance(null).debug("[Field] Unknown type  <"+ type +">");
					return; // Ignore specific type
				}

				// The tag carries the FieldValue id so the row can be located later; it is left
				// unset when no FieldValue was given.
				if( v != null)
				{
					// Add tag identifier etc...
					
					if(fieldvalue != null)
						v.setTag(fieldvalue.id);

					root.addView(v);
				}
			}
		});
	}

	/**
	 * Free-text row: shows the stored value and writes the typed text back only when the input
	 * loses focus, then asks the activity to reprint the page.
	 */
	private ViewGroup printText(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_text, null);
		
		final TextView label  			= (TextView) v.findViewById(R.id.activity_form_label);
		final EditText input  			= (EditText) v.findViewById(R.id.activity_form_input);
		
		// Mandatory labels get the star string appended and are parsed as HTML, so markup in the
		// star resource or in the label itself is rendered; non-mandatory labels are shown as
		// plain text.
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label );
		
		// If we have a fieldValue object. Set it to input value
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		

		// A status at or above STATUS_COMPLETED locks the input even for editable fields; removing
		// the key listener blocks typing and the dark gray color marks it as read-only.
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		}
		
		// Attached whether or not the input is locked; with no FieldValue nothing is saved.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus && fieldvalue != null)
				{
					fieldvalue.updateValue(input.getText().toString());
					((FormActivity)ctx).reprintPage(fieldvalue);
				}
			}
		});
		
		return v;		
	}
	
	/**
	 * Same behaviour as printText but inflates the comment layout, so the two differ only in their
	 * layout resource.
	 */
	private ViewGroup printComment(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_comment, null);
		
		final TextView label  = (TextView) 		v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)		v.findViewById(R.id.activity_form_input);
	
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		}
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus && fieldvalue != null)
				{
					fieldvalue.updateValue(input.getText().toString());
					((FormActivity)ctx).reprintPage(fieldvalue);
				}
			}
		});
		
		return v;		
	}
	
	/**
	 * Integer row: the value is checked against the bounds on focus loss through
	 * checkIntegerRange, which saves it only when it passes.
	 */
	private ViewGroup printInteger(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_integer, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		
		
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		}
		
		// The listener is attached even on a locked row; the check then runs on the unchanged
		// text.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus)
				{
					checkIntegerRange(ctx, fieldvalue, input);
				}
			}
		});
		
		return v;
	}

	/**
	 * Validates the input against minValue and maxValue, both inclusive, and only when valid
	 * clears the error, saves the text and reprints the page; an out-of-range value shows an error
	 * and is not saved. With min 1 and max 10, "12" shows the max error, "0" the min error and "5"
	 * is saved. Text that does not parse as an int, such as "", "abc" or a number past the int
	 * range, lands in the catch and shows the empty-field error.
	 */
	private void checkIntegerRange(Context ctx, FieldValue fieldvalue, EditText input) {

		try {
			
			// No min no max
			if (this.minValue == null && this.maxValue == null) {

				// With neither bound set, the text is saved without being parsed, so non-numeric
				// text is stored as typed.
				input.setError(null);

				fieldvalue.updateValue(input.getText().toString());
				((FormActivity) ctx).reprintPage(fieldvalue);
			}

			// Only min
			else if (this.minValue != null && this.maxValue == null) {

				// Only a lower bound: values equal to minValue are accepted.
				if (Integer.parseInt(input.getText().toString()) < minValue)
					input.setError(ctx.getString(R.string.error_field_minValue, this.minValue));

				else {
					input.setError(null);

					fieldvalue.updateValue(input.getText().toString());
					((FormActivity) ctx).reprintPage(fieldvalue);
				}
			}

			// Only max
			else if (this.minValue == null && this.maxValue != null) {

				if (Integer.parseInt(input.getText().toString()) > maxValue)
					input.setError(ctx.getString(R.string.error_field_maxValue, this.maxValue));

				else {
					input.setError(null);

					fieldvalue.updateValue(input.getText().toString());
					((FormActivity) ctx).reprintPage(fieldvalue);
				}
			}

			else {
				// Both bounds: the upper bound is tested first, so a value failing both reports
				// the max error.
				if (Integer.parseInt(input.getText().toString()) > maxValue)
					input.setError(ctx.getString(R.string.error_field_maxValue, this.maxValue));

				else if (Integer.parseInt(input.getText().toString()) < minValue)
					input.setError(ctx.getString(R.string.error_field_minValue, this.minValue));

				else {
					input.setError(null);

					fieldvalue.updateValue(input.getText().toString());
					((FormActivity) ctx).reprintPage(fieldvalue);
				}
			}
		} catch (Exception e) {
			
			// The catch takes any exception, so a failure inside updateValue or reprintPage also
			// ends up showing this same message.
			input.setError(ctx.getString(R.string.error_field_empty));
		}
	}
	
	/**
	 * Integer row with minus and plus buttons. When locked, the buttons are disabled and no
	 * listeners are attached at all; otherwise focus loss and each button press run
	 * checkIntegerRange.
	 */
	private ViewGroup printSmallInteger(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_integer_small, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);
		
		final Button btn_less = (Button) v.findViewById(R.id.activity_form_input_btn_less);
		final Button btn_more = (Button) v.findViewById(R.id.activity_form_input_btn_more);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);

		// Locked rows get neither the focus listener nor the button listeners.
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
			btn_less.setEnabled(false);
			btn_more.setEnabled(false);
		}
		
		else
		{

			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if(!hasFocus)
					{
						checkIntegerRange(ctx, fieldvalue, input);

					}
				}
			});
		
			btn_less.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					// An empty input counts as 0, so pressing plus on an empty field writes "1"
					// and minus writes "-1".
					String content = input.getText().toString();
					
					if(content.isEmpty())
						content = "0";
						
					// The stepped value is written into the input before checkIntegerRange reads
					// it back, so a step that leaves the bounds is shown with an error and not
					// saved.
					int nb = Integer.parseInt(content);
					
					nb--;
					
					input.setText(String.valueOf(nb));

					checkIntegerRange(ctx, fieldvalue, input);
				}
			});
			
			btn_more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					String content = input.getText().toString();
				
					if(content.isEmpty())
						content = "0";
				
					int nb = Integer.parseInt(content);
					
					nb++;
					
					input.setText(String.valueOf(nb));

					checkIntegerRange(ctx, fieldvalue, input);
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Decimal row: like checkIntegerRange but parsed with Float.parseFloat, with the Integer
	 * bounds widened to float for comparison; bounds are inclusive. With min 3, "2.5" shows the
	 * min error and "3.0" is saved.
	 */
	private ViewGroup printNumber(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_number, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		}
		
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus)
				{
					// With no bounds the text is saved unparsed; otherwise a parse failure,
					// including empty text, shows the empty-field error through the catch below.
					try {
						// No min no max
						if (Field.this.minValue == null && Field.this.maxValue == null) {

							fieldvalue.updateValue(input.getText().toString());
							((FormActivity) ctx).reprintPage(fieldvalue);
						}

						// Only min
						else if (Field.this.minValue != null && Field.this.maxValue == null) {

							// Unlike checkIntegerRange, the success paths here save without first
							// clearing an earlier error on the input.
							if (Float.parseFloat((input.getText().toString())) < minValue)
								input.setError(ctx.getString(R.string.error_field_minValue, Field.this.minValue));

							else {
								fieldvalue.updateValue(input.getText().toString());
								((FormActivity) ctx).reprintPage(fieldvalue);
							}
						}

						// Only max
						else if (Field.this.minValue == null && Field.this.maxValue != null) {

							if (Float.parseFloat((input.getText().toString())) > maxValue)
								input.setError(ctx.getString(R.string.error_field_maxValue, Field.this.maxValue));

							else {
								fieldvalue.updateValue(input.getText().toString());
								((FormActivity) ctx).reprintPage(fieldvalue);
							}
						}

						else {
							if (Float.parseFloat((input.getText().toString())) > maxValue)
								input.setError(ctx.getString(R.string.error_field_maxValue, Field.this.maxValue));

							else if (Float.parseFloat((input.getText().toString())) < minValue)
								input.setError(ctx.getString(R.string.error_field_minValue, Field.this.minValue));

							else {
								fieldvalue.updateValue(input.getText().toString());
								((FormActivity) ctx).reprintPage(fieldvalue);
							}
						}
					} catch (Exception e) {
						
						// Any exception in the checks, the save or the reprint shows the
						// empty-field message.
						input.setError(ctx.getString(R.string.error_field_empty));
					}
				}
			}
		});
		
		return v;
	}
	
	/**
	 * Date row: typing is never possible because no keyboard entry is used; an editable row opens
	 * the date picker on tap and saves the picked text.
	 */
	private ViewGroup printDate(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_date, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		
		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		}
		else
		{
			// Only unlocked rows react to taps; locked rows keep the value shown and have no
			// listener.
			input.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The current text is passed to the picker; the callback writes the returned
					// string into the input, reads it back to save it, then reprints the page.
					Core.getInstance(ctx).askForDate(ctx, input.getText().toString(), new ICalendarCallback() {
						
						@Override
						public void dateReceived(String datetime) {
							
							input.setText(datetime);
							fieldvalue.updateValue(input.getText().toString());
							((FormActivity) ctx).reprintPage(fieldvalue);
							
						}
					});
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Time row working like printDate, but through askForTime with an extra true argument passed
	 * as given.
	 */
	private ViewGroup printTime(final Context ctx, final LinearLayout root, final FieldValue fieldvalue) {

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_time, null);

		final TextView label = (TextView) v.findViewById(R.id.activity_form_label);
		final EditText input = (EditText) v.findViewById(R.id.activity_form_input);

		label.setText(this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label);

		if (fieldvalue != null)
			input.setText(fieldvalue.value);

		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED) {
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
		} else {
			input.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The callback saves exactly the string the picker returns, after showing it
					// in the input.
					Core.getInstance(ctx).askForTime(ctx, input.getText().toString(), new ICalendarCallback() {

						@Override
						public void dateReceived(String datetime) {

							input.setText(datetime);
							fieldvalue.updateValue(input.getText().toString());
							((FormActivity) ctx).reprintPage(fieldvalue);
						}
					}, true);
				}
			});
		}

		return v;
	}
	
	/**
	 * Date-and-time row; same flow as printDate but through askForDateTime.
	 */
	private ViewGroup printDateTime(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_datetime, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);

		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));

		}
		else
		{

			input.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Core.getInstance(ctx).askForDateTime(ctx, input.getText().toString(), new ICalendarCallback() {
						
						@Override
						public void dateReceived(String datetime) {
							
							input.setText(datetime);
							fieldvalue.updateValue(input.getText().toString());
							((FormActivity) ctx).reprintPage(fieldvalue);
							
						}
					});
				}
			});
		}
		
		return v;
	}

	/**
	 * Duration row; same flow as printDate but through askForDuration, with the callback's
	 * returned string saved as the value.
	 */
	private ViewGroup printDuration(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_duration, null);
		
		final TextView label  = (TextView) 	v.findViewById(R.id.activity_form_label);
		final EditText input  = (EditText)	v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);

		if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
		{
		    input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));

		}
		else
		{

			input.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Core.getInstance(ctx).askForDuration(ctx, input.getText().toString(),new ICalendarCallback() {
						
						@Override
						public void dateReceived(String datetime) {
							
							input.setText(datetime);
							fieldvalue.updateValue(input.getText().toString());
							((FormActivity) ctx).reprintPage(fieldvalue);
							
						}
					});
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Drop-down row built from the field's choices with an empty entry inserted first, so the
	 * spinner can show no selection.
	 */
	private ViewGroup printSelect(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_select, null);
		
		final TextView label 	= (TextView)	v.findViewById(R.id.activity_form_label);
		final Spinner input  	= (Spinner)		v.findViewById(R.id.activity_form_input);

		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		List<String> choice_list = new ArrayList<String>();
		
		// The blank entry shifts every choice one position down, so spinner position is choice
		// index plus one.
		choice_list.add("");
		choice_list.addAll(this.getChoices());
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, choice_list);
		
		input.setAdapter(adapter);
		
		
		if(fieldvalue != null)
		{
			// Adding one maps choice index to spinner position; a stored value not among the
			// choices gives -1 + 1 = 0, which selects the blank entry.
			Integer pos = this.getChoicePosition(fieldvalue.value) + 1;
						
			if(pos != -1)
			{
				input.setSelection(pos);
			}
		}
		
		if (!this.editable|| visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setEnabled(false);
		}
		else
		{
		
			// Listener only added for unlocked rows; a locked spinner is just disabled.
			input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					// Choosing the blank entry saves an empty string, clearing the value.
					String item = (String) parent.getItemAtPosition(position);
					
					if( item != null)
					{
						fieldvalue.updateValue(item);
						((FormActivity) ctx).reprintPage(fieldvalue);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
		
		return v;
	}
	
	/**
	 * Radio row: one RadioButton per choice, added in choice order, so a child's index in the
	 * group equals its choice index.
	 */
	private ViewGroup printRadio(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_radio, null);
		
		final TextView label 		 = (TextView) v.findViewById(R.id.activity_form_label);
		final RadioGroup container   = (RadioGroup) v.findViewById(R.id.activity_form_input_container);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		// Each button is disabled individually when locked, because disabling the group view
		// itself does not disable its children.
		for(String choice : this.getChoices())
		{
			RadioButton radio = new RadioButton(ctx);

			if (!this.editable || visit.status >= Visit.STATUS_COMPLETED)
				radio.setEnabled(false);
			
			radio.setText(choice);
			
			// The custom button drawable is applied only on Jelly Bean and later; older versions
			// keep the default look.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			
				radio.setButtonDrawable(ContextCompat.getDrawable(ctx, R.drawable.radio_bg));
			}
			
			radio.setTextColor(ContextCompat.getColor(ctx, R.color.form_label));
						
			container.addView(radio);
		}
		
		if(fieldvalue != null)
		{
			// Child order matches choice order, so the index from getChoicePosition picks the
			// button to check; duplicate choices check only the first.
			int pos = this.getChoicePosition(fieldvalue.value);
			
			if(pos != -1)
			{
				RadioButton radio = (RadioButton) container.getChildAt(pos);
				radio.setChecked(true);
			}
		}
		
		// Disabling the group has no effect on input on its own; the per-button disabling in the
		// loop above is what blocks changes.
		if (!this.editable|| visit.status >= Visit.STATUS_COMPLETED)
		{
			container.setEnabled(false);
		}

		// Saves the text of the newly checked button, so the stored value is the choice label
		// itself.
		container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
	
				RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
				boolean isChecked = checkedRadioButton.isChecked();
				
					if (isChecked) 
					{
						fieldvalue.updateValue(checkedRadioButton.getText().toString());
						((FormActivity) ctx).reprintPage(fieldvalue);
					}
			}
		});

		return v;
	}
	
	/**
	 * Multi-choice row storing the list of checked labels. Each toggle updates the FieldValue at
	 * once, but the page reprint is delayed through the shared handler so bursts of toggles lead
	 * to a single reprint.
	 */
	private ViewGroup printCheckbox(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reuses the radio layout; its container is read here as a LinearLayout, which a
		// RadioGroup extends, and holds CheckBoxes instead of RadioButtons.
		v = (LinearLayout) vi.inflate(R.layout.field_radio, null);
		
		final TextView label 		 = (TextView) v.findViewById(R.id.activity_form_label);
		final LinearLayout container   = (LinearLayout) v.findViewById(R.id.activity_form_input_container);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		// A new handler per build replaces any earlier one in this field, so callbacks from rows
		// built before refer to the new handler once they run.
		checkboxHandler  = new Handler();
		
		
		for(String choice : this.getChoices())
		{
			CheckBox checkBox = new CheckBox(ctx);
			
			checkBox.setText(choice);
			
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				
				checkBox.setButtonDrawable(ContextCompat.getDrawable(ctx, R.drawable.checkbox_bg));
			}
			
			checkBox.setTextColor(ContextCompat.getColor(ctx, R.color.form_label));

			// Initial checks are applied before the change listener is attached, so restoring
			// saved state does not trigger saves or reprints.
			if(fieldvalue != null)
				for (String val : fieldvalue.getValueAsArray()) {
					if(val.equals(choice))
						checkBox.setChecked(true);
				}
			
			if (!this.editable|| visit.status >= Visit.STATUS_COMPLETED)
				checkBox.setEnabled(false);

			// Attached even when the checkbox is disabled; disabled boxes cannot be toggled by the
			// user.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					// Works on a new ArrayList copy of the current values; unchecking removes the
					// first matching label and checking appends it, so the stored order follows
					// toggle order.
					ArrayList<String> vals = new ArrayList<String>(fieldvalue.getValueAsArray());
					
					if(isChecked)
						vals.add(buttonView.getText().toString());
					else
						vals.remove(buttonView.getText().toString());
					
					fieldvalue.updateValue(vals);

					// Limit the number of call with handler
					checkboxHandler.removeCallbacksAndMessages(null);
					// Any reprint still pending is cancelled above and a new one is scheduled 700
					// ms ahead, so several toggles within 700 ms of each other end in one
					// reprintPage call after the last.
					checkboxHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							
							((FormActivity) ctx).reprintPage(fieldvalue);
						}
					}, 700);
				}
			});
			
			container.addView(checkBox);
		}
		
		// The container disable is in addition to the per-checkbox disabling done in the loop.
		if (!this.editable|| visit.status >= Visit.STATUS_COMPLETED)
		{
			container.setEnabled(false);
		}
		
		return v;
	}
	
	/**
	 * QR code row: the text can be typed and is saved on focus loss, or filled through the scan
	 * button, which hands the FieldValue to askForQrCode.
	 */
	private ViewGroup printQrcode(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_qrcode, null);
		
		final TextView label  			= (TextView) 		v.findViewById(R.id.activity_form_label);
		final EditText input  			= (EditText)		v.findViewById(R.id.activity_form_input);
		final ImageView btn			  	= (ImageView) 		v.findViewById(R.id.activity_form_input_btn);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null)
			input.setText(fieldvalue.value);
		
		
		if (!this.editable|| visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setKeyListener(null);
			input.setTextColor(ContextCompat.getColor(ctx, R.color.default_gray_dark));
			btn.setEnabled(false);
		}
		
		// Saves the text unchecked on every focus loss, whether or not the row is locked.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus)
				{
					fieldvalue.updateValue(input.getText().toString());
					((FormActivity)ctx).reprintPage(fieldvalue);
				}
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The focus listener is detached before the scanner opens, so a later focus loss
				// cannot write the text currently shown back over the FieldValue; reprint() builds
				// a new row through this method, which attaches the listener again.
				input.setOnFocusChangeListener(null);
				Core.getInstance(ctx).askForQrCode((Activity) ctx, fieldvalue);
			}
		});
		
		return v;
	}
	
	/**
	 * Hand-drawing row: shows the stored image path through BitmapHelper, opens the drawing screen
	 * from the button, and offers a delete button when a drawing exists.
	 */
	private ViewGroup printHanddraw(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_handdraw, null);
		
		final TextView label  			= (TextView) 		v.findViewById(R.id.activity_form_label);
		final ImageView input			= (ImageView) 		v.findViewById(R.id.activity_form_input);
		final ImageView btn			  	= (ImageView) 		v.findViewById(R.id.activity_form_input_btn);
		final ImageView remove			= (ImageView) 		v.findViewById(R.id.activity_form_input_btn_delete);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		// The value is treated as a file path; an empty value leaves the image empty.
		if(fieldvalue != null && fieldvalue.value.isEmpty() == false)
		{
			BitmapHelper.setImageFromPath(input, fieldvalue.value);
		}
		
		if(editable)
		{
			btn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					Core.getInstance(ctx).askForHanddraw((Activity) ctx, fieldvalue);
				}
			});
		
			// With no drawing stored the delete button is hidden; otherwise it clears the value,
			// blanks the image, hides itself and reprints the page.
			if(fieldvalue.value.equals(""))
			{
				remove.setVisibility(View.GONE);
			}
			else
			{
				// Setting the image to a transparent color clears the preview at once, before the
				// page reprint.
				remove.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						fieldvalue.updateValue("");
						input.setImageResource(android.R.color.transparent);
						remove.setVisibility(View.GONE);
						((FormActivity)ctx).reprintPage(fieldvalue);
					}
				});
			}
		}
		
		// Listeners may already be set above for an editable field, but a completed visit still
		// disables all three views here, so they no longer react.
		if(!editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setEnabled(false);
			btn.setEnabled(false);
			remove.setEnabled(false);
		}
		
		return v;
	}
	
	/**
	 * Photo row, identical in flow to printHanddraw but launching askForPhoto; the value is the
	 * photo's file path.
	 */
	private ViewGroup printPhoto(final Context ctx, final LinearLayout root, final FieldValue fieldvalue){

		LinearLayout v;
		LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = (LinearLayout) vi.inflate(R.layout.field_photo, null);
		
		final TextView label  			= (TextView) 		v.findViewById(R.id.activity_form_label);
		final ImageView input			= (ImageView) 		v.findViewById(R.id.activity_form_input);
		final ImageView btn			  	= (ImageView) 		v.findViewById(R.id.activity_form_input_btn);
		final ImageView remove			= (ImageView) 		v.findViewById(R.id.activity_form_input_btn_delete);
		
		label.setText( this.mandatory ? Html.fromHtml(this.label + ctx.getResources().getString(R.string.star)) : this.label  );
		
		if(fieldvalue != null && fieldvalue.value.isEmpty() == false)
		{
			BitmapHelper.setImageFromPath(input, fieldvalue.value);
		}
		
		if(editable)
		{
			btn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					Core.getInstance(ctx).askForPhoto((Activity) ctx, fieldvalue);
				}
			});
		
			// The delete button is hidden when no photo path is stored; when one is, clicking
			// clears the path, blanks the preview and reprints.
			if(fieldvalue.value.equals(""))
			{
				remove.setVisibility(View.GONE);
			}
			else
			{
				remove.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						fieldvalue.updateValue("");
						input.setImageResource(android.R.color.transparent);
						remove.setVisibility(View.GONE);
						((FormActivity)ctx).reprintPage(fieldvalue);
					}
				});
			}
		}
		
		// Runs after the listeners are set, so a completed visit disables the views of an editable
		// field too.
		if(!editable || visit.status >= Visit.STATUS_COMPLETED)
		{
			input.setEnabled(false);
			btn.setEnabled(false);
			remove.setEnabled(false);
		}
		
		return v;
	}


}
