/*
 * Lets the user draw on a full-screen DrawingView and returns the drawing as a file URI for the
 * field value named by the "fieldvalue_id" extra. onCreate() captures the current position from
 * Core and wires the save, cancel, reset and brush-size controls. Save calls saveToFile(), which
 * writes the drawing to the external cache directory, tags it with EXIF GPS and time data from
 * lat, lon, alt and time, and returns its URI. On success the activity finishes with RESULT_OK and
 * the extras "result" and "fieldvalue_id"; cancel finishes with no result set.
 */
package com.brisalia.crit.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.tools.DrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HanddrawActivity extends Activity {

    private DrawingView drawingView;
    private Button saveBtn, cancelBtn;
    private ImageView resetBtn, sizeBtn;
    private FrameLayout rootView;
    private String fieldvalue_id = null;
    private Integer currentImageResource;
    /**
     * Stay 0 when no position was known, so the EXIF tags then carry 0.
     */
    private volatile double lat, lon, alt;
    /**
     * Set from the location in milliseconds, then replaced by saveToFile() with seconds.
     */
    private volatile long time;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		if (Core.checkCoreIntegrity(this))
		{
	        setContentView(R.layout.activity_handdraw);
	
	        fieldvalue_id = getIntent().getStringExtra("fieldvalue_id");
	        
	        if (fieldvalue_id == null)
	        	finish();
		    
		    // A null position leaves the coordinates at 0.
		    setGPSLocation(Core.getInstance(this).getCurrentPosition());
	        
	        rootView = (FrameLayout) findViewById(R.id.handdraw_root);
	        
	        // Created in code and sized to fill the root frame; init() runs before it is added.
	        drawingView = new DrawingView(HanddrawActivity.this, null);
	
	        drawingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        drawingView.init();
	        
	        rootView.addView(drawingView);
	        
	        saveBtn 	= (Button) findViewById(R.id.handdraw_save);
	        cancelBtn 	= (Button) findViewById(R.id.handdraw_cancel);
	        resetBtn 	= (ImageView) findViewById(R.id.handdraw_reset);
	        sizeBtn 	= (ImageView) findViewById(R.id.handdraw_size);
	        
	        // Tracks which brush icon is shown so each tap flips it along with togglePathSize();
	        // it starts on the big brush.
	        currentImageResource = R.drawable.ic_action_brush_big;
	        sizeBtn.setImageResource(currentImageResource);
	
	        saveBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	Uri uri = saveToFile();
	            	// A failed save keeps the pad open, with its drawing, and says so.
	            	if (uri == null) {
	            		Core.getInstance(HanddrawActivity.this).alert(HanddrawActivity.this, getString(R.string.error_title), getString(R.string.error_internal));
	            		return;
	            	}
	
	            	// Callback
	            	Intent returnIntent = new Intent();
	            	// The field value id is echoed back so the caller can tell which field the
	            	// drawing belongs to.
	            	returnIntent.putExtra("result",uri.toString());
	            	returnIntent.putExtra("fieldvalue_id",fieldvalue_id);
	            	
	            	setResult(Activity.RESULT_OK, returnIntent);
	            	finish();
	            }
	        });
	        
	        resetBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	drawingView.reset();
	            }
	        });
	        
	        cancelBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                // No result is set, so the caller sees the activity's default cancelled
	                // result.
	                finish();
	            }
	        });
	        
	        sizeBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	
	            	drawingView.togglePathSize();
	            	
	            	if (currentImageResource == R.drawable.ic_action_brush_big)
	            		currentImageResource = R.drawable.ic_action_brush_small;
	            	else
	            		currentImageResource = R.drawable.ic_action_brush_big;
	            	
	        		sizeBtn.setImageResource(currentImageResource);
	            }
	        });
		}
    }
    
    /**
     * Writes the drawing bytes, then tags the file; any exception while writing, including from
     * looking up the field value, gives null.
     */
    public Uri saveToFile()
    {
    	Uri uri;
    	
    	FieldValue fv = Core.getInstance(this).getFieldValueById(fieldvalue_id);

    	// The file name comes from the field value, so saving the same field again overwrites the
    	// same file. Slashes are removed so the name cannot point into a missing folder.
    	File file=new File(getExternalCacheDir(), fv.getFieldValueFilename().replace("/", "") + ".jpg");
		
		try 
		{
			FileOutputStream fos = new FileOutputStream(file);

			try {
				fos.write(drawingView.getOutputStreamBytes());
			} finally {
				// Closed in finally so the stream is released even when the write fails.
				fos.close();
			}
			   
			// Replaces the location time with the current time in seconds since the epoch. Its UTC
			// time of day is what goes into TAG_GPS_TIMESTAMP.
			time = new Date().getTime() / 1000;
		   
		    try {
		        // Reopens the file just written; the tags reach the file only at saveAttributes().
		        ExifInterface exif = new ExifInterface(file.getPath());

		        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_UNDEFINED));
			     
		        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, decimalToDMS(lat));
		        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, decimalToDMS(lon));
		        // Stored as a rational in centimetres: -12.345 becomes "1235/100" with reference
		        // "1" for below sea level.
		        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(alt) * 100) + "/100");
		        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, alt < 0 ? "1" : "0");
		        // EXIF keeps the UTC time of day, "HH:mm:ss".
		        SimpleDateFormat gpsTime = new SimpleDateFormat("HH:mm:ss");
		        gpsTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		        exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTime.format(new Date(time * 1000)));
		        // Written in the device's default time zone, unlike the GPS time in UTC.
		        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
		     
		        if (lat > 0.0) 
		        	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		        else
		        	exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		     
		        if (lon > 0.0) 
		        	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		        else
		        	exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		     
		        exif.saveAttributes();
		   
		    } catch (IOException e) {
		    	Core.getInstance(this).debug("[HanddrawActivity] IOException: " + e.getMessage());
		        
		    	e.printStackTrace();
		        // An EXIF failure leaves the file without its tags; its URI is still returned.
		    }
		     
		    uri = Uri.fromFile(file);
		} 
		catch (Exception e) {
			Core.getInstance(this).debug("[HanddrawActivity] Exception in saveToFile : " + e.getMessage());
		    uri = null;
			e.printStackTrace();
		}
		
		return uri;
    }
    
    public void onPause ()
    {
    	super.onPause();
    }

	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	// ----------------------------------------------------
    // GPS Location related methods
	// ----------------------------------------------------
    
	public void setGPSLocation(Location loc)
	{
		// Overwrites all four values together only when a position is given.
		if (loc != null)
		{
			alt = loc.getAltitude();
			lon = loc.getLongitude();
			time = loc.getTime();
			lat = loc.getLatitude();
		}
	}

	/**
	 * Converts decimal degrees to the EXIF "d/1,m/1,s/1" form, truncating seconds to whole
	 * numbers: 2.3522 gives 2 degrees, 0.3522*60 = 21.132 gives 21 minutes, 0.132*60 = 7.92 gives
	 * 7 seconds, so "2/1,21/1,7/1".
	 */
	public String decimalToDMS(double coord) 
	{
	    String output, degrees, minutes, seconds;

	    double mod = coord % 1;
		int intPart = (int)coord;

	    degrees = String.valueOf(Math.abs(intPart));
	     
	    coord = mod * 60;
	    mod = coord % 1;
		intPart = (int)coord;
		
	    // Degrees, minutes and seconds are all made positive, so -33.8688 gives "33/1,52/1,7/1".
	    // The N/S or E/W reference tag carries the sign.
	    if (intPart < 0)
	        intPart *= -1;
	    
	    minutes = String.valueOf(intPart);
	     
	    coord = mod * 60;
		intPart = (int)coord;
		
	    if (intPart < 0)
	        intPart *= -1;
	    
	    seconds =  String.valueOf(intPart);
	     
	    output = degrees + "/1," + minutes + "/1," + seconds + "/1";
	     
	    return output;
	}
}
