/*
 * Shows one visit's form as swipeable tabs: a header tab, one tab per PAGE child of the first FORM
 * node that has children, and a summary tab. onCreate() loads the visit from the "visit_id" extra,
 * wires the pager and adds the header tab, then prepare() starts a PrepareTask that prepares each
 * page's conditionals off the UI thread. When the shared nb_prepared_nodes count reaches the page
 * count, isPrepared() adds the page and summary tabs, wires the navigation buttons and hides the
 * loader. Other methods reach tab fragments by their "android:switcher:<pager id>:<position>" tag
 * to redraw, lock or forward results.
 */
package com.brisalia.crit.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.adapters.TabsAdapter;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.FormHeaderFragment;
import com.brisalia.crit.fragments.FormPageFragment;
import com.brisalia.crit.fragments.FormSummaryFragment;
import com.brisalia.crit.fragments.LoaderFragment;
import com.brisalia.crit.fragments.TopMenuFragment;
import com.brisalia.crit.interfaces.PrepareConditionalCallback;

import java.util.ArrayList;
import java.util.List;

public class FormActivity extends FragmentActivity {
    
	private boolean needFullReset = false;
	private Visit visit;
	private LoaderFragment loader;
	private ViewPager pager;
	private Button btnHeader, btnPage, btnSummary;
	private TopMenuFragment topMenu;
	/**
	 * Counts pages whose conditionals are fully prepared. PrepareTask compares it with the count of
	 * PAGE children of the form node to decide when to call isPrepared().
	 */
	private Integer nb_prepared_nodes = 0;
	/**
	 * Optional starting tab index from the "page_nb" extra, as a decimal string; isPrepared()
	 * jumps to it once every tab exists.
	 */
	private String page_nb = null;
	private TabsAdapter mTabsAdapter;	
	
	@Override  
	protected void onDestroy() 
	{
		super.onDestroy();
		
		Core.getInstance(null).debug("[Form Activity]> Destroyed");
	}
	
	public void onDetachedFromWindow() 
	{ 
		super.onDetachedFromWindow();
		
		Core.getInstance(null).debug("[Form Activity]> Detached");
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Slides in from the right; finish() plays the reverse pair.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		// The layout and all fields are set up only when the integrity check passes.
		if (Core.checkCoreIntegrity(this))
		{
			setContentView(R.layout.activity_form);
						
			Core Brisalia = Core.getInstance(this);
						
			page_nb = getIntent().getStringExtra("page_nb");
			
	        // --------------------
	        // Get request params
	        // --------------------
	        
	        String visit_id = getIntent().getStringExtra("visit_id");
	        
	        if (visit_id != null)
	        	visit = Brisalia.getVisitById(visit_id);
	        
	        // visit stays null when the extra is missing or the id is unknown, and every later
	        // step reads it, so the activity closes here.
	        if (visit == null)
	        {
	        	Brisalia.debug("[FormActivity] Incorrect visit_id given");
	        	finish();
	        	return;
	        }
	               
            // --------------------
	        // Setup views
            // --------------------
	        
        	topMenu = (TopMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu);
        	topMenu.setTitle(visit.store);
        	
        	loader = (LoaderFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_loader);
        	loader.setMode(LoaderFragment.MODE_SIMPLE);
	        
	        pager 		= (ViewPager) findViewById(R.id.activity_form_pager);
	        btnHeader 	= (Button) findViewById(R.id.activity_form_header);
	        btnPage 	= (Button) findViewById(R.id.activity_form_pages);
	        btnSummary 	= (Button) findViewById(R.id.activity_form_summary);
			    
	        // The adapter starts empty and tabs are appended in order, so their positions follow
	        // the order of the addTab() calls.
	        mTabsAdapter = new TabsAdapter(this, pager);

			pager.setAdapter(mTabsAdapter);
			
			// Any change of tab, by swipe or setCurrentItem(), calls reprintPage(null), which
			// redraws the new tab and refreshes the page label and current_page_index.
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
					reprintPage(null);
				}
				
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
					
				}
			});

	        // --------------------
		    // Prepare
		    // --------------------
	        
		    // Add header page

		    nodes = new ArrayList<Node>(visit.getItems());
		    
			// Only the first header node gets a tab; since the adapter is empty it lands at
			// position 0.
			for (int i = 0; i < nodes.size(); i++)
			{
				if (nodes.get(i).type.equals(Node.TYPE_HEADER))
				{
					Bundle args_p1 = new Bundle();
					args_p1.putString("node_id", nodes.get(i).id);
					args_p1.putString("visit_id", visit.id);
					mTabsAdapter.addTab(FormHeaderFragment.class, args_p1);
					break;
				}
			}
			
			// The label starts at 1 to match the header tab at index 0.
			btnPage.setText(getResources().getString(R.string.activity_form_results_page)+" 1");
		    
			// Runs after the header tab is added, so the page tabs that isPrepared() adds come
			// after it.
			prepare();
		}
	}
	
	/**
	 * Shows the 1-based position, so current item 2 reads as page 3; it is posted to the UI thread
	 * so any thread may call it.
	 */
	public void refreshPageNumber()
	{
		runOnUiThread(new Runnable() {
		    public void run() {
		    	btnPage.setText(getResources().getString(R.string.activity_form_results_page)+" "+(pager.getCurrentItem()+1));
				current_page_index = pager.getCurrentItem();
		    }
		});
	}

	/**
	 * With a value, it first stores the evaluated value in Core so redraws read it, then redraws
	 * the current tab and every other tab between the first and the last. With null, which is how
	 * a page change calls it, only the current tab is redrawn and the page label refreshed.
	 */
	public void reprintPage(final FieldValue fv)
	{
		Core.getInstance(null).debug("[Form Activity]> Reprint page");

		if (fv != null)
		{
			Core Brisalia = Core.getInstance(this);
			Brisalia.setEvaluatedFieldValue(fv.fieldId, fv.getListItem(), fv);
		}

		runOnUiThread(new Runnable() {
		    public void run() {

		    	// A page tab redraws its tree with the value; the summary tab is refreshed
		    	// instead.
		    	Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());

		    	if (f != null && f instanceof FormPageFragment) // This will skip header & summary
		    	{
		    		((FormPageFragment) f).reprintFormTree(fv, false);
		    	}
		    	else if (f != null && f instanceof FormSummaryFragment)
		    	{
		    		((FormSummaryFragment) f).refresh();
		    	}
				
		    	if (fv == null)
		    		refreshPageNumber();
		    	
		    	// Reprint tree on prev/next pages if needed

		    	if (fv != null)
		    	{
			    	 // Starts at 1 and stops before the last position to leave out the header and
			    	 // summary; with 5 tabs, i runs 1, 2, 3.
			    	 for (int i = 1; i < pager.getAdapter().getCount()-1; i++) 
			    	 {
			    		if (i != pager.getCurrentItem())
			    		{
			    			Fragment f2 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
					    	
		    				if (f2 != null)
				    	 	{
		    					((FormPageFragment) f2).reprintFormTree(fv, true);
				    	 	}
			    		}
			    	 }
		    	}
		    }
		});
	}
	
	/**
	 * Locks editing on the same middle range of tabs; a position with no fragment yet is skipped.
	 */
	public void lockFormEdit()
	{
		runOnUiThread(new Runnable() {
		    public void run() {

		    	for (int i = 1; i < pager.getAdapter().getCount()-1; i++) 
		    	{
					Fragment f2 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
			    	
		    		if (f2 != null)
		    			((FormPageFragment) f2).lockFormEdit();
		    	}
		    }
		});
	}
	
	public void previous()
	{
		// Stays put on the first tab.
		if (pager.getCurrentItem() != 0)
		{
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}
	
	public void next()
	{
		// Stays put on the last tab, index count-1.
		if (pager.getCurrentItem() < pager.getAdapter().getCount()-1)
		{
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}
	
	public void goToPage(int pos)
	{
		pager.setCurrentItem(pos);
		current_page_index = pos;
	}

	/**
	 * Mirrors the pager position. setCurrentItem() fires onPageSelected, whose
	 * refreshPageNumber() updates it; goToPage() also sets it alongside setCurrentItem().
	 */
	private Integer current_page_index = 0;
	/**
	 * Holds the dialog choice until Submit is pressed; cancelling leaves current_page_index
	 * unchanged.
	 */
	private Integer current_page_index_tmp = 0;
	/**
	 * Dialog labels, built on the first selectPage() call and reused after that.
	 */
	List<String> listItems = new ArrayList<String>();
	
	/**
	 * Opens a single-choice dialog of all tabs with the current one checked; Submit jumps to the
	 * chosen tab through goToPage().
	 */
	private void selectPage()
	{
		current_page_index_tmp = current_page_index;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.activity_form_select_page);
	    
	    // Built only while empty, so the labels are fixed after the first opening.
	    if (listItems.size() <= 0)
	    {
			listItems.add(getResources().getString(R.string.activity_form_results_page)+" 1 : "+getResources().getString(R.string.activity_form_header_title));
			
		    ArrayList<Node> nodes = new ArrayList<Node>(visit.getItems());
			 
			for (int i = 0; i < nodes.size(); i++)
			{
				if (nodes.get(i).type.equals(Node.TYPE_FORM))
				{
					if (nodes.get(i).getChilds().size() > 0)
					{						
						ArrayList<Node> childs = new ArrayList<Node>(nodes.get(i).getChilds());

						for (int i2 = 0; i2 < childs.size(); i2++)
						{						
							if (childs.get(i2).type.equals(Node.TYPE_PAGE))
							{
								// Numbers start at 2 because the header is page 1. They follow the
								// entries already listed, so they match the tab each one opens.
								listItems.add(getResources().getString(R.string.activity_form_results_page)+" "+(listItems.size()+1)+" : "+childs.get(i2).label);
							}
						}
						
						break;
					}
				}
			}
			
			// The summary entry is numbered after the pages; a header plus 3 pages makes it page
			// 5.
			listItems.add(getResources().getString(R.string.activity_form_results_page)+" "+(listItems.size()+1)+" : "+getResources().getString(R.string.activity_form_results_title));
	    }
	    
	    builder.setSingleChoiceItems(listItems.toArray(new CharSequence[listItems.size()]), current_page_index, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	current_page_index_tmp = which;
	        }
	    }).setCancelable(true).setPositiveButton(getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	current_page_index = current_page_index_tmp;
	        	goToPage(current_page_index);
	        }
	    });
	    
	    AlertDialog alert = builder.create();
	    alert.show(); 
	}
	
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	protected void onResume()
	{
		// Checked again on each return to the activity; the result is not used here.
		Core.checkCoreIntegrity(this);
		
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the tab on screen receives the result, and only when it is a page tab.
		Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());

		if (f != null && f instanceof FormPageFragment) // This will skip header
    		((FormPageFragment) f).onActivityResult(requestCode, resultCode, data);
		
	}

    /**
     * Static so any Activity context can use it; c must be an Activity for the cast. It forces the
     * window's soft input mode to hidden, then hides the keyboard for the given token.
     */
    public static void closeKeyboard(Context c, IBinder windowToken)
    { 
    	((Activity) c).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the window token of the view that currently has focus.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
    }
	
	public void startLoading(String text)
	{
		loader.show(text);
	}
	
	public void stopLoading()
	{
		loader.hide();
	}
	
	/**
	 * Each call starts a new task; the loader shown in its onPreExecute() stays until isPrepared()
	 * hides it.
	 */
	public void prepare()
	{
		final PrepareTask task = new PrepareTask();
		
		task.execute();
	}
	
	/**
	 * Top-level items of the visit, filled in onCreate() and walked again by isPrepared().
	 */
	ArrayList<Node> nodes;
	
	/**
	 * Posted to the UI thread because it may be reached from preparation callbacks. Page tabs are
	 * added in the same child order that selectPage() lists them, so a dialog index equals a tab
	 * index.
	 */
	public void isPrepared()
	{
		runOnUiThread(new Runnable() {
		    public void run() {
		    	
		    	for (int i = 0; i < nodes.size(); i++)
		    	{
		    		if (nodes.get(i).type.equals(Node.TYPE_FORM))
		    		{
		    			if (nodes.get(i).getChilds().size() > 0)
		    			{						
		    				ArrayList<Node> childs = new ArrayList<Node>(nodes.get(i).getChilds());

		    				for (int i2 = 0; i2 < childs.size(); i2++)
		    				{						
		    					if (childs.get(i2).type.equals(Node.TYPE_PAGE))
		    					{
		    						Bundle args_p1 = new Bundle();
		    						args_p1.putString("node_id", childs.get(i2).id);
		    						args_p1.putString("parent_id", nodes.get(i).id);
		    						mTabsAdapter.addTab(FormPageFragment.class, args_p1);
		    					}
		    				}
		    				
		    				break;
		    			}
		    		}
		    	}
		    	
		    	Bundle args_p2 = new Bundle();
		    	args_p2.putString("visit_id", visit.id);
	    	    mTabsAdapter.addTab(FormSummaryFragment.class, args_p2);
	    	    
	    	    // Ask adapter to preload all pages at same time
	    	    pager.setOffscreenPageLimit(mTabsAdapter.getCount());
				
				// Navigation buttons get listeners only here, once every tab exists.
				btnHeader.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View arg0) {
						goToPage(0);
					}
			    });

	    	    btnSummary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						goToPage(pager.getAdapter().getCount()-1);
					}
	    	    });
	    	
				btnPage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selectPage();
					}
			    });

		    	stopLoading();
		    	
		    	if (page_nb != null)
		    	{
		    		// An index past the last tab falls back to 0; with 5 tabs, "7" opens the
		    		// header.
		    		int i = Integer.parseInt(page_nb) > pager.getAdapter().getCount()-1 ? 0 : Integer.parseInt(page_nb);
		    		goToPage(i);
		    	}
		    }
		});
	}

	/**
	 * Walks the first FORM node that has children and prepares each PAGE child. A page with no
	 * conditionals counts as ready at once; otherwise its callback counts ready after nb_cond
	 * calls. For 3 pages with 0, 2 and 1 conditionals, the first counts at once and the others
	 * after their callbacks, and the third count triggers isPrepared(). The returned value is null
	 * and onPostExecute() is empty, so isPrepared() is the only completion signal.
	 */
	private class PrepareTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... nothing)
		{
			Core.getInstance(FormActivity.this).flushLastResultsCache();

			 ArrayList<Node> nodes = new ArrayList<Node>(visit.getItems());
			 
			 Integer result = null;
			 
			 for (int i = 0; i < nodes.size(); i++)
			 {
				  if (nodes.get(i).type.equals(Node.TYPE_FORM))
				  {
					  if (nodes.get(i).getChilds().size() > 0)
					  {						
						  ArrayList<Node> childs = new ArrayList<Node>(nodes.get(i).getChilds());
						
						  int nb_page_children = 0;
						  for (Node child : childs)
							  if (child.type.equals(Node.TYPE_PAGE)) nb_page_children++;
						  // Copied to a final local so the callback below can read it.
						  final int nb_page = nb_page_children;
						  
						  for (int i2 = 0; i2 < childs.size(); i2++)
						  {
							  final Node node_page = childs.get(i2);
							  
							  if (childs.get(i2).type.equals(Node.TYPE_PAGE))
							  {    
								  final Integer nb_cond = node_page.countConditionals(FormActivity.this, null);
								  
								  if (nb_cond == 0) // Check if there is no conditional
								  {
									  nb_prepared_nodes++;
									  
									  if (nb_prepared_nodes == nb_page)
										    isPrepared();
								  }
								  else // Else prepare all conditionnals
								  {
									  node_page.prepare(FormActivity.this, null, new PrepareConditionalCallback() {
										  
										// Each page's callback keeps its own count of prepared
										// conditionals.
										int cur = 0;
										
										@Override
										public void onConditionalPrepared() 
										{
											cur++;
											
											if (cur == nb_cond)
											{
												nb_prepared_nodes++;
												
												if (nb_prepared_nodes == nb_page)
												    isPrepared();
											}
										}
									});
								  }
							  }
						  }
						  
						  break;
					  }
				  }
			 }
			 
			 return result;
		}

		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before doInBackground().
			startLoading(getResources().getString(R.string.loading));
		}
		
		@Override
		protected void onPostExecute(final Integer result) 
		{
			
		}
	}
}
