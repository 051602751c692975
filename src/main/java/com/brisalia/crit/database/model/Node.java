/*
 * Stores one node of a form tree as an ORMLite row and builds its Android views. merge builds the
 * tree from JSON. Each node's id is its parent's id, or its visit's id at the root, plus its
 * position; only the root holds a Visit, and every other node reaches it by walking parent links.
 * print inflates views for titles, lists, questions and conditional boxes, and tags list item
 * wrappers and conditional boxes so reprint can find them when a single FieldValue changes.
 * Conditional nodes send their formula and a context of input values to Core, and each result sets
 * box visibility and the disabled flag of the questions under them. countConditionals and prepare
 * walk the same branches, and the two mandatory counters walk alike too, skipping conditionals
 * last evaluated as false.
 */
package com.brisalia.crit.database.model;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.activities.FormActivity;
import com.brisalia.crit.interfaces.ConditionalCallback;
import com.brisalia.crit.interfaces.PrepareConditionalCallback;
import com.brisalia.crit.tools.DropDownAnim;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps to an ORMLite table; visit and parent below link rows of it into trees.
 */
@DatabaseTable
public class Node {
	/**
	 * Matched with equals against each node's stored type. A type outside this set is still
	 * stored, but it matches no branch in print, reprint or the counting methods.
	 */
	public static String        TYPE_FORM        = "form";
    public static String        TYPE_HEADER      = "header";
	/**
	 * A list repeats its children once for each ListItem stored for its listId in the visit.
	 */
	public static String		TYPE_LIST 		 = "list";
	/**
	 * Rows, like forms, headers and pages, add no view of their own in print.
	 */
	public static String		TYPE_ROW 		 = "row";
	public static String		TYPE_PAGE 		 = "page";
	public static String        TYPE_TITLE       = "title";
	public static String		TYPE_QUESTION	 = "question";
	/**
	 * A conditional shows or hides its children according to its formula and enables or disables
	 * their values.
	 */
	public static String        TYPE_CONDITIONAL = "conditional";

	/**
	 * Set by merge from the parent's id, or the visit's id at the root, plus "-" and the position
	 * among siblings, so the id spells out the path from the root.
	 */
	@DatabaseField(id = true)
	public String id;
	@DatabaseField(canBeNull = false)
	public String type;
	@DatabaseField(canBeNull = true)
	public String fieldId;
	/**
	 * Set only for list nodes, from the JSON "id". It builds list item ids of the form
	 * visitId-listId-index.
	 */
	@DatabaseField(canBeNull = true)
	public String listId;
	@DatabaseField(canBeNull = true)
	public String conditionalId;
	@DatabaseField(canBeNull = true)
	public String label;
	@DatabaseField(canBeNull = true)
	public Boolean addValue;
	/**
	 * Whether list items start unfolded. merge defaults it to true; false makes print hide each
	 * item wrapper and show a clickable label instead.
	 */
	@DatabaseField(canBeNull = true)
	public Boolean openedRows;
	/**
	 * Expression sent to Core for evaluation. Its inputs are named by fields.
	 */
	@DatabaseField(canBeNull = true)
	public String formula;
	/**
	 * Input field ids of a conditional's formula, joined with '|'. Read and write it through
	 * getFields and setFields.
	 */
	@DatabaseField(canBeNull = true)
	public String fields;
	
    /**
     * Set on the root node only. The column definition declares a cascade, so removing the Visit
     * row removes the nodes tied to it.
     */
    @DatabaseField(columnName = "visit_id", foreign = true, foreignAutoRefresh = true, canBeNull = true, foreignAutoCreate = true, columnDefinition = "integer references Visit(id) on delete cascade")
    private Visit visit;

	/**
	 * Null at the root. getParentVisit, the id builders and the ancestor lookups walk this chain
	 * upward until they meet a node with a visit.
	 */
	@DatabaseField(columnName = "node_id", foreign = true, foreignAutoRefresh = true, canBeNull = true, foreignAutoCreate = true, columnDefinition = "integer references Node(id) on delete cascade")
	private Node parent;

	/**
	 * Filled by ORMLite from the rows whose node_id points at this node.
	 */
	@ForeignCollectionField
	private ForeignCollection<Node> childs;
	
    public ForeignCollection<Node> getChilds() {
		return childs;
	}

    /**
     * Copy of childs built on first use and reused afterwards. Children stored later are not seen
     * through this instance.
     */
    private ArrayList<Node> childsArray = null;
    public ArrayList<Node> getChildsArray() {
    	if (childsArray == null) {
    		childsArray = new ArrayList<Node>(getChilds());
    	}
		return childsArray;
	}

    /**
     * Not annotated, so ORMLite does not persist them; this class never assigns them.
     */
    public Integer mandatory_fields;
    public Integer mandatory_completed_fields;
	
	/**
	 * Copies one JSON node into this object, saves it, then builds and saves each child
	 * recursively. parentVisit is given for the root and parentNode for children, which decides
	 * where the id comes from. Example: visit id "12" and root index 0 give "12-0", and its third
	 * child gets "12-0-2". Keys missing from the JSON leave their fields null, except openedRows.
	 */
	public void merge(Visit parentVisit, Node parentNode, JsonNode node, Integer index) throws SQLException {
        Core.getInstance(null).debug("[Node]> Entering node merge");
		
		visit  = parentVisit;
		parent = parentNode;
		// Default for JSON without an openedRows key, so lists start unfolded unless told
		// otherwise.
		openedRows = true;
        if (parentVisit != null) {
        	id = visit.id + "-" + index;
        } else {
        	id = parent.id + "-" + index;
        }
        // Every JSON node must carry a type. Without it get returns null and this line throws.
        type = node.get("type").getValueAsText();

        if (node.get("fieldId") != null) {
            fieldId = node.get("fieldId").getValueAsText();
        }

        // The JSON id means a list id or a conditional id depending on the type; other types
        // ignore it.
        if (type.equals(TYPE_LIST) && node.get("id") != null) {
            listId = node.get("id").getValueAsText();
        }
        
        if (type.equals(TYPE_CONDITIONAL) && node.get("id") != null) {
            conditionalId = node.get("id").getValueAsText();
        }
        
        if (node.get("label") != null) {
        	label = Core.decodeValue(node.get("label").getValueAsText());
        }

        if (node.get("addValue") != null) {
        	addValue = node.get("addValue").getValueAsBoolean();
        }

        if (node.has("openedRows") && node.get("openedRows") != null) {
            openedRows = node.get("openedRows").getValueAsBoolean();
        }

        if (node.get("formula") != null) {
        	formula = node.get("formula").getValueAsText();
        }

        // A fields value that is not an array is ignored and fields stays null.
        if (node.get("fields") != null && node.get("fields").isArray()) {
        	List<String> fieldlist = new ArrayList<String>();
			for (int i = 0; i < node.get("fields").size(); i++) {
				fieldlist.add(node.get("fields").get(i).getValueAsText());
			}
			setFields(fieldlist);
        }

        // The row is written before the children are merged, so each child's node_id points at a
        // parent that is already saved.
        Core.getInstance(null).getDaoManager().getNodeDao().createOrUpdate(this);

        // Children take their index from their position in the JSON array, so reordering the array
        // gives them different ids.
        if (node.get("childs") != null && node.get("childs").isArray()) {
			for (int i = 0; i < node.get("childs").size(); i++) {
				JsonNode json_child = node.get("childs").get(i);

				Node n = new Node();
				n.merge(null, this, json_child, i);
			}
		}
        Core.getInstance(null).debug("[Node]> Leaving node merge");
	}

	/**
	 * Adds this node's views to root. listIndex is the item position when the node sits inside a
	 * list, else null. Form, header, page and row nodes add nothing here, and this method does not
	 * visit their children.
	 */
	public void print(final Context ctx, final LinearLayout root, Integer listIndex) {
		if (type.equals(TYPE_FORM) 
		 || type.equals(TYPE_HEADER) 
		 || type.equals(TYPE_PAGE)) {

		} else if (type.equals(TYPE_TITLE)) {
            printNodeTitle(ctx, root, listIndex);
		} else if (type.equals(TYPE_ROW)) {

		} else	if (type.equals(TYPE_LIST)) {
			printNodeList(ctx, root, listIndex);
		} else if (type.equals(TYPE_QUESTION)) {
            printNodeQuestion(ctx, root, listIndex);
        } else if (type.equals(TYPE_CONDITIONAL)) {
            printNodeConditional(ctx, root, listIndex);
        }
	}

    /**
     * Refreshes the views touched by a changed FieldValue fv, in three steps. First it updates
     * folded list labels. Then, when isConditional says fv touches this node, it re-evaluates
     * conditionals and walks pages and matching list items. Last, a question bound to fv's field
     * and holding the same stored value asks its Field to redraw that value. A null root skips
     * view lookups, but the conditional work still runs.
     */
    public void reprint(final Context ctx, FieldValue fv, LinearLayout root, Integer listIndex) {
        if (type.equals(TYPE_LIST)) {
            // Folded items show the first child's value as their label, so that label has to
            // follow the change.
            if (openedRows != null && !openedRows) {
                ListItem li = null;
                if (fv != null) {
                    li = fv.getListItem();
                }

                List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                for (int list_index = 0; list_index < items.size(); list_index++) {
                    // When fv belongs to a list item, only the item at the same index is touched.
                    // A value outside any list refreshes every item.
                    if (li == null || li.getIndex().intValue() == list_index) {
                        LinearLayout itemWrapper = null;
                        if (root != null) {
                            // printNodeList tagged each wrapper id-index, e.g. "12-0-3-1" for item
                            // 1 of node "12-0-3".
                            itemWrapper = (LinearLayout) root.findViewWithTag(id + "-" + list_index);
                        }

                        final int final_list_index = list_index;
                        final LinearLayout layout = itemWrapper;
                        ((FormActivity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The wrapper may be missing or detached by the time this runs;
                                // then nothing is updated.
                                if (layout == null || layout.getParent() == null) return;

                                // The label belongs to the item view that holds the wrapper, so it
                                // is looked up from the wrapper's parent.
                                TextView foldableTitle = (TextView) ((LinearLayout) layout.getParent()).findViewById(R.id.node_list_item_label);
                                foldableTitle.setVisibility(View.VISIBLE);

                                String foldableTitleString = "";
                                // Only the first non-null child gives the label: the break ends
                                // the loop after it, whether or not it had a value. The text is
                                // that value with a leading space, e.g. " 42".
                                for (int i = 0; i < getChildsArray().size(); i++) {
                                    Node firstQuestion = getChildsArray().get(i);
                                    if (firstQuestion == null) continue;

                                    FieldValue fieldvalue = null;
                                    try {
                                        fieldvalue = firstQuestion.getFieldValue(final_list_index);
                                        if (fieldvalue != null) {
                                            foldableTitleString += " " + fieldvalue.value;
                                            foldableTitle.setTag(fieldvalue.value);
                                        }
                                    } catch (SQLException e) {
                                        Core.getInstance(null).debug("[Node]>reprint SQLException: " + e.getMessage());
                                        e.printStackTrace();
                                        // On a database error the label keeps its previous text.
                                        return;
                                    }
                                    break;
                                }
                                foldableTitle.setText(foldableTitleString);
                            }
                        });
                    }
                }
            }
        }

        // With a non-null fv this holds only for nodes whose subtree reads or holds fv's field.
        // With a null fv it holds for every question and conditional, and for any page or list
        // that contains one.
        if (isConditional(fv, listIndex)) {
            if (type.equals(TYPE_CONDITIONAL)) {
                reprintNodeConditional(ctx, fv, root, listIndex);
            } else if (type.equals(TYPE_PAGE)) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    getChildsArray().get(i).reprint(ctx, fv, root, listIndex);
                }
            } else if (type.equals(TYPE_LIST)) {
                ListItem li = null;
                if (fv != null) {
                    li = fv.getListItem();
                }

                List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                for (int list_index = 0; list_index < items.size(); list_index++) {
                    // Children are reprinted into this item's wrapper with the item's own index,
                    // so their lookups use that position.
                    if (li == null || li.getIndex().intValue() == list_index) {
                        LinearLayout layout = null;
                        if (root != null) {
                            layout = (LinearLayout) root.findViewWithTag(id + "-" + list_index);
                        }

                        for (int i = 0; i < getChildsArray().size(); i++) {
                            getChildsArray().get(i).reprint(ctx, fv, layout, list_index);
                        }
                    }
                }
            }
        }

        if (root != null) {
            // Inside lists several values share one field id, so the value stored for this node's
            // position must also carry fv's id.
            if (fv != null && type.equals(TYPE_QUESTION) && fieldId.equals(fv.fieldId)) {
                try {
                    FieldValue oldFieldValue = getFieldValue(listIndex);
                    if (oldFieldValue != null && oldFieldValue.id.equals(fv.id)) {
                        // Field views are tagged with their FieldValue id. The view's position
                        // within its parent is handed to the Field so the redraw lands at that
                        // place.
                        LinearLayout v = (LinearLayout) root.findViewWithTag(fv.id);
                        Integer viewIndex = ((LinearLayout) v.getParent()).indexOfChild(v);

                        Field field = getField();
                        if (field == null) {
                            Core.getInstance(null).debug("[Node]>reprint Unknown field " + fieldId + " for item " + id);
                        } else {
                            field.reprint(ctx, root, viewIndex, fv);
                        }
                    }
                } catch (SQLException e) {
                    Core.getInstance(null).debug("[Node]>reprint SQLException: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts the conditionals that prepare will evaluate from here. It walks the branches prepare
     * walks: through pages, through conditionals, and once for each list item. A conditional
     * counts itself plus its descendants; e.g. a page holding a list of three items with one
     * conditional in it returns 3. An empty list gets its first item generated here, so prepare
     * then sees the same items.
     */
    public Integer countConditionals(Context ctx, Integer listIndex) {
        Integer count = 0;
        if (isConditional(null, listIndex)) {
            if (type.equals(TYPE_CONDITIONAL)) {
                count++;
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).countConditionals(ctx, listIndex);
                }
            } else if (type.equals(TYPE_PAGE)) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).countConditionals(ctx, listIndex);
                }
            } else if (type.equals(TYPE_LIST)) {
                List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                if (items.size() == 0) {
                    generateListItem(ctx);
                    items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                }
                for (int list_index = 0; list_index < items.size(); list_index++) {
                    for (int i = 0; i < getChildsArray().size(); i++) {
                        count += getChildsArray().get(i).countConditionals(ctx, list_index);
                    }
                }
            }
        }
        return count;
    }

    /**
     * Evaluates each reachable conditional's formula and stores the outcome as the disabled flag
     * of the questions directly under it, then descends. Each conditional calls
     * callback.onConditionalPrepared once, after its own values are written and after its
     * children's prepare calls have started. Evaluation is asynchronous, so countConditionals
     * gives the number of calls to expect once every evaluation answers.
     */
    public void prepare(final Context ctx, final Integer listIndex, final PrepareConditionalCallback callback) {
        if (isConditional(null, listIndex)) {
            if (type.equals(TYPE_CONDITIONAL)) {
                JSONObject context = generateContext(listIndex, null);
                // Evaluations are keyed by node id plus "-listIndex" inside a list, e.g.
                // "12-0-4-2". printNodeConditional, reprintNodeConditional and the mandatory
                // counters look up the last result under the same key.
                Core.getInstance(ctx).conditionEvaluation(ctx, id + ((listIndex != null) ? "-" + listIndex : ""), context, formula, new ConditionalCallback() {
                    @Override
                    public void onError(boolean result, String error) {
                        // An error is handled as a result, so the flow goes on with the value
                        // passed along.
                        onResult(result);
                    }

                    @Override
                    public void onResult(boolean result) {
                        // false asks for the questions under this conditional, stopping at nested
                        // conditionals, which set their own values.
                        List<FieldValue> list = getDirectFieldValuesForReprint(ctx, listIndex, false);
                        for (FieldValue fv : list) {

                            // A true formula enables the values (disabled false) and a false one
                            // disables them. Only values whose flag changes are written.
                            Boolean new_state = (result) ? false : true;
                            if (fv.disabled != new_state) {
                                fv.disabled = new_state;

                                try {
                                    Core.getInstance(null).getDaoManager().getFieldValueDao().update(fv);
                                } catch (SQLException e) {
                                    Core.getInstance(null).debug("[Node]>prepare SQLException: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }

                        for (int i = 0; i < getChildsArray().size(); i++) {
                            getChildsArray().get(i).prepare(ctx, listIndex, callback);
                        }
                        callback.onConditionalPrepared();
                    }
                });
            } else if (type.equals(TYPE_PAGE)) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    getChildsArray().get(i).prepare(ctx, listIndex, callback);
                }
            } else if (type.equals(TYPE_LIST)) {
                // As in countConditionals, an empty list first gets one item, so its children are
                // prepared at index 0.
                List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                if (items.size() == 0) {
                    generateListItem(ctx);
                    items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                }

                for (int list_index = 0; list_index < items.size(); list_index++) {
                    for (int i = 0; i < getChildsArray().size(); i++) {
                        getChildsArray().get(i).prepare(ctx, list_index, callback);
                    }
                }
            }
        }
    }

    /**
     * Tells whether a change to fv touches this node. That is a conditional whose formula reads
     * fv's field or whose subtree does, a page or list with such a child, or the question bound to
     * fv's field. A null fv counts as touching every conditional and question, which is how
     * countConditionals and prepare cover the whole tree.
     */
    public boolean isConditional(FieldValue fv, Integer listIndex) {
        if (type.equals(TYPE_CONDITIONAL) && isFieldInMyConditional(fv, listIndex, true)) {
            return true;
        }

        if (type.equals(TYPE_PAGE) || type.equals(TYPE_LIST)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                if (getChildsArray().get(i).isConditional(fv, listIndex)) {
                    return true;
                }
            }
        }

        if (type.equals(TYPE_QUESTION) && isFieldInMyConditional(fv, listIndex, false)) {
            return true;
        }

        return false;
    }

    /**
     * Per-node check behind isConditional. A value from list item 2 never matches when listIndex
     * is another index; a value outside any list, or a null listIndex, skips that test. soft set
     * to true keeps a question from matching on its own field id.
     */
    public boolean isFieldInMyConditional(FieldValue fv, Integer listIndex, boolean soft) {
        if (fv == null) {
            return true;
        }

        ListItem li = fv.getListItem();
        if (listIndex != null && li != null && !li.getIndex().equals(listIndex)) {
            return false;
        }

        if (type.equals(TYPE_CONDITIONAL)) {
            // Example: fields "3|8" and fv.fieldId "8" make this conditional depend on the change.
            if (getFields().contains(fv.fieldId)) {
                return true;
            }

            for (int i = 0; i < getChildsArray().size(); i++) {
                if (getChildsArray().get(i).isConditional(fv, listIndex)) {
                    return true;
                }
            }
        } else if (type.equals(TYPE_LIST) || type.equals(TYPE_PAGE)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                if (getChildsArray().get(i).isConditional(fv, listIndex)) {
                    return true;
                }
            }
        } else if (!soft && type.equals(TYPE_QUESTION) && fieldId.equals(fv.fieldId)) {
            return true;
        }

        return false;
    }

    /**
     * Adds the label to root as a title view. The view is built on the calling thread and added
     * through runOnUiThread, so ctx must be a FormActivity.
     */
    private void printNodeTitle(final Context ctx, final LinearLayout root, Integer listIndex) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView titleView = (TextView) inflater.inflate(R.layout.node_title, null);
        titleView.setText(label);

        ((FormActivity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                root.addView(titleView);
            }
        });
    }

	/**
	 * Builds the list box with one item view for each ListItem of this list in the visit, plus the
	 * add button. An empty list first gets one item generated, so it shows at least one item
	 * unless that write fails. Each item wrapper is tagged id-index for reprint, titled "N° n"
	 * counting from 1, and filled with the children printed at that index. The add button appends
	 * a new item the same way at the next index.
	 */
	private void printNodeList(final Context ctx, final LinearLayout root, Integer listIndex) {
		final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout listWrapper = (LinearLayout) inflater.inflate(R.layout.node_list_wrapper, null);
        final LinearLayout container = (LinearLayout) listWrapper.findViewById(R.id.node_list_container);

		TextView listTitle = (TextView) listWrapper.findViewById(R.id.node_list_title);
		listTitle.setText(label);

		((FormActivity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				root.addView(listWrapper);
			}
		});
		
		List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
		if (items.size() == 0) {
			generateListItem(ctx);
			// The list already fetched is extended with a fresh query instead of being replaced.
			items.addAll(Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId));
		}
		for (int list_index = 0; list_index < items.size(); list_index++) {
            // Separators go between items, never before the first.
            if (list_index != 0) {
                final View separator = new View(ctx);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.getResources().getDimensionPixelSize(R.dimen.form_node_list_separator_height));
                separator.setLayoutParams(params);

                ((FormActivity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        container.addView(separator);
                    }
                });
            }

            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.node_list, null);
            final LinearLayout itemWrapper = (LinearLayout) itemView.findViewById(R.id.node_list_item_child_wrapper);

            // reprint finds this wrapper by the same tag, e.g. "12-0-3-0" for the first item of
            // node "12-0-3".
            itemWrapper.setTag(id + "-" + list_index);

            TextView itemTitle = (TextView) itemView.findViewById(R.id.node_list_item_title);
			itemTitle.setText(Html.fromHtml("N&#176; " + (list_index + 1)));
            // Folded items start hidden. The wrapper is set to GONE after its first layout pass,
            // and the listener removes itself so later layouts do not hide it again.
            if (openedRows != null && !openedRows) {
                ViewTreeObserver vto = itemWrapper.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        itemWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        itemWrapper.setVisibility(View.GONE);
                    }
                });

                TextView foldableTitle = (TextView) itemView.findViewById(R.id.node_list_item_label);
                foldableTitle.setVisibility(View.VISIBLE);

                String foldableTitleString = "";

                LinearLayout foldableTitleWrapper = (LinearLayout) itemView.findViewById(R.id.node_list_title_clickable);
                // Clicking the label toggles the wrapper with a 500 ms DropDownAnim. The first
                // click also appends a close arrow tagged "last-item" at the end of the wrapper,
                // and the tag check keeps it from being added twice.
                foldableTitleWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemWrapper.findViewWithTag("last-item") == null) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.gravity = Gravity.RIGHT;

                            ImageView arrow_bottom = new ImageView(ctx);
                            arrow_bottom.setLayoutParams(params);
                            arrow_bottom.setTag("last-item");
                            arrow_bottom.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_close_list_item));
                            arrow_bottom.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (itemWrapper.getVisibility() == View.GONE) {
                                        Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_OPEN);
                                        anim.setDuration(500);
                                        itemWrapper.startAnimation(anim);
                                    } else {
                                        Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_CLOSE);
                                        anim.setDuration(500);
                                        itemWrapper.startAnimation(anim);
                                    }
                                }
                            });

                            itemWrapper.addView(arrow_bottom);
                        }

                        if (itemWrapper.getVisibility() == View.GONE) {
                            Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_OPEN);
                            anim.setDuration(500);
                            itemWrapper.startAnimation(anim);
                        } else {
                            Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_CLOSE);
                            anim.setDuration(500);
                            itemWrapper.startAnimation(anim);
                        }
                    }
                });

                // The label text comes from the first non-null child only, at this item's index,
                // as in reprint. An SQLException here leaves the whole method, so later items and
                // the add button are not set up.
                for (int i = 0; i < getChildsArray().size(); i++) {
                    Node firstQuestion = getChildsArray().get(i);
                    if (firstQuestion == null) continue;

                    FieldValue fieldvalue = null;
                    try {
                        fieldvalue = firstQuestion.getFieldValue(list_index);
                        if (fieldvalue != null) {
                            foldableTitleString += " " + fieldvalue.value;
                            foldableTitle.setTag(fieldvalue.value);
                        }
                    } catch (SQLException e) {
                        Core.getInstance(null).debug("[Node]>printNodeQuestion SQLException: " + e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                    break;
                }
                foldableTitle.setText(foldableTitleString);
            }

            // Children print into this item's wrapper with the item index, which their value
            // lookups use.
            for (int i = 0; i < getChildsArray().size(); i++) {
				getChildsArray().get(i).print(ctx, itemWrapper, list_index);
			}
			
            final LinearLayout item = itemView;
            ((FormActivity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.addView(item);
                }
            });
		}

        ((FormActivity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = (Button) listWrapper.findViewById(R.id.node_list_btn_add);
                // A list whose JSON has no addValue key offers no "add" either.
                if (addValue != null && addValue) {
                    btn.setVisibility(View.VISIBLE);
                }

                // Once the visit's status reaches STATUS_COMPLETED, the button stays as shown but
                // is disabled.
                if (getParentVisit().status >= Visit.STATUS_COMPLETED) {
                    btn.setEnabled(false);
                }

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The new index is the count before adding; e.g. 3 items give index 3 and
                        // the title "N° 4". -1 means the database write failed.
                        Integer index = generateListItem(ctx);
                        if (index == -1) return;

                        List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
                        // The count now includes the new item, so more than one means a separator
                        // goes before it.
                        if (items.size() > 1) {
                            final View separator = new View(ctx);
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.getResources().getDimensionPixelSize(R.dimen.form_node_list_separator_height));
                            separator.setLayoutParams(params);
                            ((FormActivity) ctx).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    container.addView(separator);
                                }
                            });
                        }

                        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.node_list, null);
                        final LinearLayout itemWrapper = (LinearLayout) itemView.findViewById(R.id.node_list_item_child_wrapper);

                        // Same tag scheme as the first items, so reprint also finds items added
                        // later.
                        itemWrapper.setTag(id + "-" + index);

                        if (openedRows != null && !openedRows) {
                            ViewTreeObserver vto = itemWrapper.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    itemWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    itemWrapper.setVisibility(View.GONE);
                                }
                            });

                            TextView foldableTitle = (TextView) itemView.findViewById(R.id.node_list_item_label);
                            foldableTitle.setVisibility(View.VISIBLE);

                            String foldableTitleString = "";

                            LinearLayout foldableTitleWrapper = (LinearLayout) itemView.findViewById(R.id.node_list_title_clickable);
                            foldableTitleWrapper.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (itemWrapper.findViewWithTag("last-item") == null) {
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.gravity = Gravity.RIGHT;

                                        ImageView arrow_bottom = new ImageView(ctx);
                                        arrow_bottom.setLayoutParams(params);
                                        arrow_bottom.setTag("last-item");
                                        arrow_bottom.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_close_list_item));
                                        arrow_bottom.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (itemWrapper.getVisibility() == View.GONE) {
                                                    Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_OPEN);
                                                    anim.setDuration(500);
                                                    itemWrapper.startAnimation(anim);
                                                } else {
                                                    Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_CLOSE);
                                                    anim.setDuration(500);
                                                    itemWrapper.startAnimation(anim);
                                                }
                                            }
                                        });

                                        itemWrapper.addView(arrow_bottom);
                                    }

                                    if (itemWrapper.getVisibility() == View.GONE) {
                                        Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_OPEN);
                                        anim.setDuration(500);
                                        itemWrapper.startAnimation(anim);
                                    } else {
                                        Animation anim = new DropDownAnim(itemWrapper, DropDownAnim.MODE_CLOSE);
                                        anim.setDuration(500);
                                        itemWrapper.startAnimation(anim);
                                    }
                                }
                            });

                            // Same first-child label as above, at the new index. An SQLException
                            // ends this click before the item view is added.
                            for (int i = 0; i < getChildsArray().size(); i++) {
                                Node firstQuestion = getChildsArray().get(i);
                                if (firstQuestion == null) continue;

                                FieldValue fieldvalue = null;
                                try {
                                    fieldvalue = firstQuestion.getFieldValue(index);
                                    if (fieldvalue != null) {
                                        foldableTitleString += " " + fieldvalue.value;
                                        foldableTitle.setTag(fieldvalue.value);
                                    }
                                } catch (SQLException e) {
                                    Core.getInstance(null).debug("[Node]>printNodeQuestion SQLException: " + e.getMessage());
                                    e.printStackTrace();
                                    return;
                                }
                                break;
                            }

                            foldableTitle.setText(foldableTitleString);
                        }

                        TextView itemTitle = (TextView) itemView.findViewById(R.id.node_list_item_title);
                        itemTitle.setText(Html.fromHtml("N&#176; " + (index + 1)));

                        for (int i = 0; i < getChildsArray().size(); i++) {
                            getChildsArray().get(i).print(ctx, itemWrapper, index);
                        }

                        final LinearLayout item = itemView;
                        ((FormActivity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                container.addView(item);
                            }
                        });
                    }
                });
            }
        });
	}

	/**
	 * Draws this question through its Field with the value stored for this position. getFieldValue
	 * creates a value when none is stored and the field exists. An unknown field skips the
	 * question, and a null value is still passed to Field.print.
	 */
	private void printNodeQuestion(Context ctx, LinearLayout root, Integer listIndex) {
		final Field field = getField();
        FieldValue fieldvalue = null;
        try {
            fieldvalue = getFieldValue(listIndex);
        } catch (SQLException e) {
            Core.getInstance(null).debug("[Node]>printNodeQuestion SQLException: " + e.getMessage());
            e.printStackTrace();
            return;
        }

		if (field == null) {
			Core.getInstance(null).debug("[Node]>printNodeQuestion Unknown field " + fieldId + " for item " + id);
			return;
		}
		
		if (fieldvalue == null) {
			Core.getInstance(null).debug("[Node]>printNodeQuestion Unknown fieldvalue for field " + fieldId + " for item " + id + " -> Creation");
		}
		field.print(ctx, root, fieldvalue);
	}
	
	/**
	 * Adds a box for this conditional, tagged with its evaluation key so reprintNodeConditional
	 * can find it. It prints the children into the box, then sets the box's visibility from the
	 * formula. A cached result is applied at once. Without one, the formula is evaluated and the
	 * callback shows the box on true and hides it on false, errors included.
	 */
	private void printNodeConditional(final Context ctx, final LinearLayout root, Integer listIndex) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout conditionalView = (LinearLayout) inflater.inflate(R.layout.node_conditional, null);
        conditionalView.setTag(id + ((listIndex != null) ? "-" + listIndex : ""));

		((FormActivity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				root.addView(conditionalView);
			}
		});

		for (int i = 0; i < getChildsArray().size(); i++) {
			getChildsArray().get(i).print(ctx, conditionalView, listIndex);
		}

		Boolean result = Core.getInstance(ctx).getEvaluationLastResult(id + ((listIndex != null) ? "-" + listIndex : ""));
		if (result == null) {
			ConditionalCallback callback = new ConditionalCallback() {
				@Override
				public void onError(boolean result, String error) {
					onResult(result);
				}

				@Override
				public void onResult(boolean result) {
					if (result) {
						((Activity) ctx).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								conditionalView.setVisibility(View.VISIBLE);
							}
						});
					} else {
						((Activity) ctx).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								conditionalView.setVisibility(View.GONE);
							}
						});
					}
				}
			};

			JSONObject context = generateContext(listIndex, null);
			Core.getInstance(ctx).conditionEvaluation(ctx, id + ((listIndex != null) ? "-" + listIndex : ""), context, formula, callback);
		} else if (result) {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conditionalView.setVisibility(View.VISIBLE);
				}
			});
		} else {
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conditionalView.setVisibility(View.GONE);
				}
			});
		}
	}

    /**
     * Re-evaluates this conditional only when fv's field is one of its formula inputs, and
     * otherwise replays the cached result. When fv is given, the callback writes disabled flags
     * for the questions under the conditional and asks FormActivity to reprint the page for each
     * changed value outside a list. It then reprints the children into the box and shows or hides
     * the box. A missing box leaves only the data and children updated.
     */
    private void reprintNodeConditional(final Context ctx, final FieldValue fv, LinearLayout root, final Integer listIndex) {
        LinearLayout target = null;
        if (root != null) {
            target = (LinearLayout) root.findViewWithTag(id + ((listIndex != null) ? "-" + listIndex : ""));
        }
        final LinearLayout layout = target;

        ConditionalCallback callback = new ConditionalCallback() {
            @Override
            public void onError(boolean result, String error) {
                onResult(result);
            }

            @Override
            public void onResult(final boolean result) {
                if (fv != null) {
                    List<FieldValue> list = getDirectFieldValuesForReprint(ctx, listIndex, false);
                    for (FieldValue item : list) {

                        Boolean new_state = (result) ? false : true;
                        if (item.disabled != new_state) {
                            item.disabled = new_state;

                            try {
                                Core.getInstance(null).getDaoManager().getFieldValueDao().update(item);

                                if (item.getListItem() == null) {
                                    ((FormActivity) ctx).reprintPage(item);
                                }
                            } catch (SQLException e) {
                                Core.getInstance(null).debug("[Node]>printNodeQuestion SQLException : " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Children are reprinted whatever the result, so a hidden box still follows the
                // change.
                if (result) {
                    for (int i = 0; i < getChildsArray().size(); i++) {
                        getChildsArray().get(i).reprint(ctx, fv, layout, listIndex);
                    }
                    if (layout != null) {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    for (int i = 0; i < getChildsArray().size(); i++) {
                        getChildsArray().get(i).reprint(ctx, fv, layout, listIndex);
                    }
                    if (layout != null) {
                        ((Activity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        };

        // Example: fields "3|8" and a change to field 8 start a new evaluation built from the
        // current values.
        if (fv != null && getFields().contains(fv.fieldId)) {
            JSONObject context = generateContext(listIndex, fv);
            Core.getInstance(ctx).conditionEvaluation(ctx, id + ((listIndex != null) ? "-" + listIndex : ""), context, formula, callback);
        } else {
            // With no result yet, the evaluation still under way sets the box when it answers.
            Boolean result = Core.getInstance(ctx).getEvaluationLastResult(id + ((listIndex != null) ? "-" + listIndex : ""));
            if (result != null)
                callback.onResult(result);
        }
    }
	
	/**
	 * Walks parent links up to the node holding a visit, which is the tree's root. A node with
	 * neither visit nor parent makes this throw.
	 */
	public Visit getParentVisit() {
		Node current = this;

		while (current.visit == null) {
			current = current.parent;
		}
		return current.visit;
	}
	
    /**
     * Returns the nearest list at or above this node, or null. The root is never checked, because
     * the loop stops at the node holding the visit.
     */
    public Node getParentNodeList() {
        Node current = this;

        while (current.visit == null) {
            if (current.type.equals(TYPE_LIST)) {
                return current;
            }
            current = current.parent;
        }

        return null;
    }
    
    /**
     * Same walk as getParentNodeList, looking for the nearest conditional.
     */
    public Node getParentNodeConditional() {
        Node current = this;

        while (current.visit == null) {
            if (current.type.equals(TYPE_CONDITIONAL)) {
                return current;
            }
            current = current.parent;
        }

        return null;
    }
    
    /**
     * Finds the stored value for this question at the given list position by rebuilding its id
     * from the tree: visit id, then listId-listIndex for each list ancestor, then the field id.
     * Example: field 7 under list L at listIndex 2 in visit V gives "V-L-2-7" and list item
     * "V-L-2". If none is stored it generates one, tied to the list item when that exists and to
     * the visit otherwise. It returns null when fieldId is null or the field is unknown.
     */
    public FieldValue getFieldValue(Integer listIndex) throws SQLException {
    	// -> returns the fieldvalue of the node fieldId
    	
    	FieldValue fv = null;
    	Visit visit = null;

    	if (fieldId == null) {
            Core.getInstance(null).debug("[Node]>getFieldValue fieldId is null");
        } else {
            Node current = this;
            String deduced_id = "";
            String parentListItem_id = "";
            while (current.visit == null) {
                if (current.type.equals(TYPE_QUESTION)) {
                    deduced_id = current.fieldId;
                } else if (current.type.equals(TYPE_LIST)) {
                    // Every list ancestor gets the same listIndex, because only one index is
                    // passed in; outer lists come first in both ids.
                    parentListItem_id = current.listId + "-" + listIndex + ((parentListItem_id.equals("")) ? "" : "-" + parentListItem_id);
                    deduced_id = current.listId + "-" + listIndex + "-" + deduced_id;
                }
                current = current.parent;
            }

            deduced_id = current.visit.id + "-" + deduced_id;
            if (parentListItem_id.equals("")) {
                // Outside any list there is no list item, and a generated value is tied to the
                // visit.
                parentListItem_id = null;
            } else {
                parentListItem_id = current.visit.id + "-" + parentListItem_id;
            }

            fv = Core.getInstance(null).getFieldValueById(deduced_id);
            if (fv == null) {
                ListItem listItem = null;
                if (parentListItem_id != null) {
                    listItem = Core.getInstance(null).getListItemById(parentListItem_id);
                }

                if (listItem == null) {
                    visit = current.visit;
                }

                Field field = getField();
                if (field != null) {
                    fv = FieldValue.generate(getField(), visit, listItem);
                }
            }
        }
    	return fv;
    }

    /**
     * Finds another field's value for a formula context. It looks first among the given list
     * item's values, then at visit level under visitId-fieldId, e.g. "V-8". The fieldId parameter
     * shadows this node's own field.
     */
    public FieldValue getFieldValueFromFieldValues(String fieldId, ListItem listItem) throws SQLException {
        FieldValue fv = null;

        if (fieldId == null) {
            Core.getInstance(null).debug("[Node]>getFieldValueFromFieldValues fieldId is null");
        } else {
            if (listItem != null) {
                for (FieldValue candidate : listItem.getFieldValues()) {
                    if (candidate.fieldId.equals(fieldId)) {
                        fv = candidate;
                        break;
                    }
                }
            }

            if (fv == null) {
                Node current = this;
                String deduced_id = fieldId;
                while (current.visit == null) {
                    current = current.parent;
                }

                deduced_id = current.visit.id + "-" + deduced_id;

                fv = Core.getInstance(null).getFieldValueById(deduced_id);
                if (fv == null) {
                    Field field = getField();
                    if (field != null) {
                        fv = FieldValue.generate(getField(), current.visit, null);
                    }
                }
            }
        }

        return fv;
    }
    
    /**
     * Looks up the Field by visitId-fieldId, e.g. "V-7". List positions are not part of the id, so
     * one Field serves every list item.
     */
    public Field getField() {
    	// -> returns the field of the node fieldId or the parent node of this node
    	
    	Field field = null;
    	if (fieldId == null) {
            Core.getInstance(null).debug("[Node]>getField fieldId is null (" + type + "|" + id + "|" + fields + ")");
        } else {
            Node current = this;
            String deduced_id = "";
            while (current.visit == null) {
                if (current.type.equals(TYPE_QUESTION)) {
                    deduced_id = current.fieldId;
                }
                current = current.parent;
            }

            deduced_id = current.visit.id + "-" + deduced_id;
            field = Core.getInstance(null).getFieldById(deduced_id);
        }

        return field;
    }
    
    /**
     * Splits fields on '|'; e.g. "3|8" gives ["3","8"], and null or empty gives an empty list. A
     * non-empty result is fixed-size, so callers cannot add to it.
     */
    public List<String> getFields() {
    	List<String> list = new ArrayList<String>();
    	if (fields != null && !fields.isEmpty()) {
    		list = Arrays.asList(fields.split("\\|"));
    	}
    	return list;
    }

	/**
	 * Joins with '|' and no trailing separator; e.g. ["3","8"] becomes "3|8", and an empty list
	 * stores "". An id that contains '|' would come back split in two.
	 */
	public void setFields(List<String> list) {
		String value = "";
		for (int i = 0; i < list.size(); i++) {
			value += list.get(i) + ((i != list.size() - 1) ? "|" : "");
		}
		fields = value;
	}
	
    /**
     * Meant for list nodes, since listId builds the id. It appends a ListItem for this list to the
     * visit and creates, for that item, the values of the questions under the list. The index is
     * the number of items already stored; e.g. with 2 items the new one is index 2 with id
     * "V-L-2", the form getFieldValue and generateContext rebuild. Returns the index, or -1 when a
     * database write fails.
     */
    public Integer generateListItem(Context ctx) {
    	ListItem listItem = new ListItem();
        listItem.setVisit(getParentVisit());
        listItem.setListItem(null);

        List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
        Integer index = items.size();

        listItem.id = ((listItem.getVisit() != null) ? listItem.getVisit().id : listItem.getListItem().id) + "-" + listId + "-" + index;
        listItem.listId = listId;

		try {
			Core.getInstance(null).getDaoManager().getListItemDao().createOrUpdate(listItem);

			for (int i = 0; i < getChildsArray().size(); i++) {
				getChildsArray().get(i).generateFieldValues(listItem);
			}
		} catch (SQLException e) {
            Core.getInstance(null).debug("[Node]>generateListItem SQLException: " + e.getMessage());
            e.printStackTrace();
            index = -1;
		}
		
		return index;
	}
	
    /**
     * Creates one value per question reached through lists and conditionals, each tied to listItem
     * and not to the visit. Pages and other types end the walk.
     */
    public void generateFieldValues(ListItem listItem) throws SQLException {
        if (type.equals(TYPE_LIST)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                getChildsArray().get(i).generateFieldValues(listItem);
            }
        } else if (type.equals(TYPE_CONDITIONAL)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                getChildsArray().get(i).generateFieldValues(listItem);
            }
        } else if (type.equals(TYPE_QUESTION)) {
            FieldValue.generate(getField(), null, listItem);
        }
    }

	/**
	 * Builds the formula's input object. Each field id in fields becomes the key "f" plus the id,
	 * with the value text, or "" when there is no value. Example: fields "3|8" with "yes" and no
	 * value give {"f3":"yes","f8":""}. Inside a list, values come from the item at listIndex. A
	 * database or JSON error on one field leaves its key out.
	 */
	public JSONObject generateContext(Integer listIndex, FieldValue mfv) {
		List<String> list = getFields();

		JSONObject context = new JSONObject();
        ListItem listItem = null;

        if (listIndex != null) {
            Node current = this;
            // Stops at the first list ancestor, or at the root when there is none. Only a list
            // yields a list item, with the id visitId-listId-listIndex.
            while (current.visit == null && !current.type.equals(TYPE_LIST)) {
                current = current.parent;
            }

            if (current.type.equals(TYPE_LIST)) {
                String listItem_id = getParentVisit().id + "-" + current.listId + "-" + listIndex;
                listItem = Core.getInstance(null).getListItemById(listItem_id);
            }
        }

		for (String fieldId : list) {
			FieldValue fv = null;
			try {
				// The Core cache is checked first, so a value read once for a field and list item
				// is reused by later contexts.
				if (Core.getInstance(null).getEvaluatedFieldValue(fieldId, listItem) == null) {
					fv = getFieldValueFromFieldValues(fieldId, listItem);
					Core.getInstance(null).setEvaluatedFieldValue(fieldId, listItem, fv);
				} else {
					fv = Core.getInstance(null).getEvaluatedFieldValue(fieldId, listItem);
				}
				String val = "";
				if (fv != null) {
					val = fv.value;
				}
				context.put("f" + fieldId , val);
			} catch (SQLException e) {
                Core.getInstance(null).debug("[Node]>generateContext SQLException: " + e.getMessage());
                e.printStackTrace();
			} catch (JSONException e) {
                Core.getInstance(null).debug("[Node]>generateContext JSONException: " + e.getMessage());
                e.printStackTrace();
			}
		}
		return context;
	}

    /**
     * Counts mandatory questions, once per list item for questions in a list; e.g. two mandatory
     * questions in a list of three items give 6. Branches of a conditional last evaluated as false
     * are left out. Unlike countConditionals, an empty list is not filled here, so it counts 0.
     */
    public Integer getMandatoryFieldsCount(Context ctx, Integer listIndex) {
        Integer count = 0;
        if (type.equals(TYPE_QUESTION)) {
            Field f = getField();
            if (f != null && f.mandatory) {
                count++;
            }
        } else if (type.equals(TYPE_PAGE)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                count += getChildsArray().get(i).getMandatoryFieldsCount(ctx, listIndex);
            }
        } else if (type.equals(TYPE_LIST)) {
            List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
            for (int list_index = 0; list_index < items.size(); list_index++) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).getMandatoryFieldsCount(ctx, list_index);
                }
            }
        } else if (type.equals(TYPE_CONDITIONAL)) {
            // A conditional not evaluated yet counts as shown, as its box is until the result comes.
            boolean result = !Boolean.FALSE.equals(Core.getInstance(ctx).getEvaluationLastResult(id + ((listIndex != null) ? "-" + listIndex : "")));
            if (result) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).getMandatoryFieldsCount(ctx, listIndex);
                }
            }
        }
        return count;
    }

    /**
     * Counts mandatory questions whose value is not empty. It walks the same branches as
     * getMandatoryFieldsCount, so both totals cover the same questions. A question whose value
     * cannot be read counts 0.
     */
    public Integer getMandatoryCompletedFieldsCount(Context ctx, Integer listIndex) {
        Integer count = 0;

        if (type.equals(TYPE_QUESTION)) {
            Field f = getField();
            FieldValue fv = null;
            try {
                fv = getFieldValue(listIndex);
            } catch (SQLException e) {
                e.printStackTrace();
                return count;
            }
            if (f != null && f.mandatory && !fv.value.isEmpty()) {
                count++;
            }
        } else if (type.equals(TYPE_PAGE)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                count += getChildsArray().get(i).getMandatoryCompletedFieldsCount(ctx, listIndex);
            }
        } else if (type.equals(TYPE_LIST)) {
            List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
            for (int list_index = 0; list_index < items.size(); list_index++) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).getMandatoryCompletedFieldsCount(ctx, list_index);
                }
            }
        } else if (type.equals(TYPE_CONDITIONAL)) {
            // A conditional not evaluated yet counts as shown, as its box is until the result comes.
            boolean result = !Boolean.FALSE.equals(Core.getInstance(ctx).getEvaluationLastResult(id + ((listIndex != null) ? "-" + listIndex : "")));
            if (result) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    count += getChildsArray().get(i).getMandatoryCompletedFieldsCount(ctx, listIndex);
                }
            }
        }
        return count;
    }

    /**
     * Collects the values whose disabled flag a conditional controls: questions directly under it,
     * or under its lists, once per list item. Nested conditionals and pages below are not entered,
     * because children are called with stopOnConditional true and pages match no branch. Call it
     * on the conditional with false; a question returns its own value.
     */
    public List<FieldValue> getDirectFieldValuesForReprint(Context ctx, Integer listIndex, Boolean stopOnConditional) {
        ArrayList<FieldValue> list = new ArrayList<FieldValue>();

        if (type.equals(TYPE_QUESTION)) {
            FieldValue fv = null;
            try {
                fv = getFieldValue(listIndex);
            } catch (SQLException e) {
                Core.getInstance(null).debug("[Node]>getDirectFieldValuesForReprint SQLException: " + e.getMessage());
                e.printStackTrace();
                return list;
            }
            list.add(fv);
        } else if (type.equals(TYPE_CONDITIONAL) && !stopOnConditional) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                list.addAll(getChildsArray().get(i).getDirectFieldValuesForReprint(ctx, listIndex, true));
            }
        } else if (type.equals(TYPE_LIST)) {
            List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
            for (int list_index = 0; list_index < items.size(); list_index++) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    list.addAll(getChildsArray().get(i).getDirectFieldValuesForReprint(ctx, list_index, true));
                }
            }
        }

        return list;
    }

    /**
     * Collects the values of all questions below, entering pages, conditionals (nested ones
     * included) and each list item. A question whose value cannot be read adds nothing.
     */
    public List<FieldValue> getFieldValueChilds(Context ctx, Integer listIndex) {
        ArrayList<FieldValue> list = new ArrayList<FieldValue>();

        if (type.equals(TYPE_QUESTION)) {
            FieldValue fv = null;
            try {
                fv = getFieldValue(listIndex);
            } catch (SQLException e) {
                Core.getInstance(null).debug("[Node]>getFieldValueChilds SQLException: " + e.getMessage());
                e.printStackTrace();
                return list;
            }
            list.add(fv);
        } else if (type.equals(TYPE_PAGE) || type.equals(TYPE_CONDITIONAL)) {
            for (int i = 0; i < getChildsArray().size(); i++) {
                list.addAll(getChildsArray().get(i).getFieldValueChilds(ctx, listIndex));
            }
        } else if (type.equals(TYPE_LIST)) {
            List<ListItem> items = Core.getInstance(ctx).getListItemsFromParams(getParentVisit().id, null, listId);
            for (int list_index = 0; list_index < items.size(); list_index++) {
                for (int i = 0; i < getChildsArray().size(); i++) {
                    list.addAll(getChildsArray().get(i).getFieldValueChilds(ctx, list_index));
                }
            }
        }

        return list;
    }
}
