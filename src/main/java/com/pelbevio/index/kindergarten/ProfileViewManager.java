/*
 * Builds per-section data for a kindergarten profile screen and manages the editable views inside
 * each section. The constructor projects kindergartenData into typeDataMap: "cover" and "profile"
 * become JSONObjects, and "cert", "teacher" and "student" become JSONArrays of items.
 * registerSection walks a section's view tree, keeps each EditText or PreSchoolImageView whose id
 * belongs to that type, and sets it up as a text field or as an image with badges, depending on
 * the editable flag. Text changes flow through saveEditedValue into baseInformation or
 * subInformation, and badge clicks call KindergartenProfileActivity to pick or remove images.
 */
package com.pelbevio.index.kindergarten;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pelbevio.R;
import com.pelbevio.common.widgets.edittext.helper.EditTextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewManager {
    /**
     * Maps each section type to the root view passed to registerSection; the clear badge finds the
     * section's ViewFlipper through it.
     */
    private Map<String, View> views = new HashMap<>();
    /**
     * Maps each section type to the editable views found in that section, in tree order.
     */
    private Map<String, List<View>> viewLists = new HashMap<>();
    private Map<String, View> typeViews = new HashMap<>();
    /**
     * "cover" and "profile" map to JSONObjects and the list types to JSONArrays. The clear badge
     * and buildSubData cast list entries to JSONArray, so these shapes must be kept.
     */
    private Map<String, Object> typeDataMap = new HashMap<>();
    private JSONObject baseInformation = new JSONObject(); // keys from KindergartenProfileHelper.allProfileKeys
    /**
     * Holds edited list items per type as a JSONArray whose index matches the item's position in
     * the section. Each entry has the item "id" when known plus only the fields that were changed.
     */
    private JSONObject subInformation = new JSONObject();
    /**
     * A set, so a view reached again by registerChildViews is not set up twice; setEditable
     * re-runs setup on every member.
     */
    private Set<View> editableViews;
    private KindergartenProfileHelper profileHelper;
    private boolean editable;
    /**
     * Collects views for the section being registered; registerSection installs it before the walk
     * and stores it afterwards.
     */
    private List<View> currentViewList = null;
    /**
     * Maps each registered view to its section type; saveEditedValue and the badge choices read
     * the type from here.
     */
    private Map<View, String> viewTypeMap = new HashMap<>();
    private JSONObject kindergartenData;
    private KindergartenProfileActivity kingergartenProfileActivity;

    public ProfileViewManager(KindergartenProfileHelper profileHelper, boolean editable, JSONObject kindergartenData) {
        this.profileHelper = profileHelper;
        // The helper's Context must be a KindergartenProfileActivity, otherwise this cast throws
        // ClassCastException.
        kingergartenProfileActivity = (KindergartenProfileActivity) profileHelper.getContext();
        editableViews = new HashSet<>();
        this.editable = editable;
        // With null data, no section is loaded and typeDataMap stays empty, so list edits take the
        // branch of buildSubData that has no item id.
        if(kindergartenData != null) {
            this.kindergartenData = kindergartenData;
            loadSections();
        }
    }

    /**
     * Each call replaces that type's typeDataMap entry, so calling this again rebuilds the data
     * from kindergartenData.
     */
    public void loadSections() {
        putCoverSection("cover");
        putProfileSection("profile");
        putListSection("cert");
        putListSection("teacher");
        putListSection("student");
    }

    private void putCoverSection(String type) {
        if(kindergartenData != null) {
            JSONObject coverData = new JSONObject();
            for (String nameKey : KindergartenProfileHelper.baseInfoKeys) {
                try {
                    // optString turns a missing key into "", so the cover object always has all
                    // four baseInfoKeys.
                    coverData.put(nameKey, kindergartenData.optString(nameKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            typeDataMap.put(type, coverData);
        }
    }

    private void putProfileSection(String type) {
        if(kindergartenData != null) {
            JSONObject coverData = new JSONObject();
            for (String nameKey : KindergartenProfileHelper.summaryKeys) {
                try {
                    coverData.put(nameKey, kindergartenData.optString(nameKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            typeDataMap.put(type, coverData);
        }
    }

    public JSONObject getSubInformation() {
        return subInformation;
    }

    public void setSubInformation(JSONObject subInformation) {
        // Null is replaced by an empty object, so later optJSONArray and put calls never see null.
        this.subInformation = subInformation != null ? subInformation : new JSONObject();
    }

    public JSONObject getBaseInformation() {
        return baseInformation;
    }

    public void setBaseInformation(JSONObject baseInformation) {
        this.baseInformation = baseInformation != null ? baseInformation : new JSONObject();
    }

    private void putListSection(String type) {
        if(kindergartenData != null) {
            JSONArray typeData = new JSONArray();
            JSONArray subTypeDatas = KindergartenProfileHelper.getIntrosByType(type, kindergartenData);
            // When the raw data has no "introsList", the type gets no entry at all; an existing
            // list with no items of this type stores an empty array.
            if (subTypeDatas != null) {
                for (int i = 0; i < subTypeDatas.length(); i++) {
                    JSONObject object = subTypeDatas.optJSONObject(i);
                    JSONObject subTypeData = new JSONObject();

                    for (String nameKey : KindergartenProfileHelper.listItemKeys) {
                        try {
                            // Every field, including "id", is copied as a string, and missing
                            // fields become "".
                            subTypeData.put(nameKey, object.optString(nameKey));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    typeData.put(subTypeData);

                }

                typeDataMap.put(type, typeData);
            }
        }
    }

    public void registerChildViews(String type, View view) {
        if (editableViews == null) {
            return;
        }

        // Walks the tree depth first. EditText and PreSchoolImageView children are leaves, and any
        // other child is searched recursively.
        if (view instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup) view;
            for (int m = 0; m < rootView.getChildCount(); m++) {
                View childrenView = rootView.getChildAt(m);
                if (childrenView instanceof EditText || childrenView instanceof PreSchoolImageView) {
                    // Only views whose id is among the ids built for this type are kept, so a
                    // field of another section nested here is ignored.
                    if (profileHelper.containsViewId(type, childrenView.getId())) {
                        boolean added = editableViews.add(childrenView);
                        if (currentViewList != null) {
                            currentViewList.add(childrenView);
                        }

                        viewTypeMap.put(childrenView, type);

                        // add returns false for a view already in the set, so such a view is
                        // recorded again but setupView runs only the first time.
                        if (added) {
                            setupView(childrenView);
                        }
                    }
                } else {
                    registerChildViews(type, childrenView);
                }
            }
        }
    }

    /**
     * The walk sees only the children present at call time, so items added later need another
     * call.
     */
    public void registerSection(String type, View view) {
        views.put(type, view);
        currentViewList = new ArrayList<>();
        registerChildViews(type, view);
        viewLists.put(type, currentViewList);
        // A fresh list is left in place, so registerChildViews calls made outside registerSection
        // collect into a list that is not stored.
        currentViewList = new ArrayList<>();
    }

    public Map<String, View> getViews() {
        return views;
    }

    public void setTypeView(String type, View view) {
        typeViews.put(type, view);
    }

    private void setupView(View view) {
        if (view instanceof EditText) {
            setupEditText((EditText) view);
        } else if (view instanceof PreSchoolImageView) {
            updateBadges((PreSchoolImageView) view);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Re-applies setupView to all registered views, switching text fields between editable and
     * read-only and adding or removing image badges.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (View view : editableViews) {
            setupView(view);
        }
    }

    private void requestImagePermissions(PreSchoolImageView target) {
        kingergartenProfileActivity.setCurrentEditImage(target);
        // On API 23 (M) and later, the storage read, storage write and camera permissions are
        // checked; only the missing ones are requested, with request code 1, and the picker opens
        // at once when none are missing. Below M, the picker opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasReadPermission = ContextCompat.checkSelfPermission(kingergartenProfileActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = ContextCompat.checkSelfPermission(kingergartenProfileActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = ContextCompat.checkSelfPermission(kingergartenProfileActivity, android.Manifest.permission.CAMERA);

            List<String> permissions = new ArrayList<String>();
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (!permissions.isEmpty() && permissions.size() > 0) {
                ActivityCompat.requestPermissions(kingergartenProfileActivity, permissions.toArray(new String[permissions.size()]), 1);
            } else {
                kingergartenProfileActivity.openPhotoPicker();
            }
        } else {
            kingergartenProfileActivity.openPhotoPicker();
        }
    }

    private ImageView createClearBadge(final PreSchoolImageView target) {
        final ImageView imageClearBadge = new ImageView(kingergartenProfileActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        imageClearBadge.setImageDrawable(ContextCompat.getDrawable(kingergartenProfileActivity, R.drawable.close));
        imageClearBadge.setLayoutParams(lp);

        imageClearBadge.setId(R.id.id_clear);

        imageClearBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same index is used on the ViewFlipper and on the type's JSONArray, so item
                // views and array entries must stay in the same order.
                int index = getItemIndex((View) target);
                String type = viewTypeMap.get(target);
                JSONArray sutTypeData = (JSONArray) typeDataMap.get(type);
                // Read before the array is rebuilt, so it still holds the entry being removed; it
                // is null when the type has no data or no entry at index.
                JSONObject subTypeInfo = sutTypeData != null ? sutTypeData.optJSONObject(index) : null;
                View typeView = views.get(type);
                final ViewFlipper viewFlipper = (ViewFlipper) typeView.findViewById(R.id.subImgViewflipper);
                // With one item left, removeSubImage gets the section root and null data, and
                // nothing is removed here. Otherwise, the item view at index is dropped, the data
                // array is rebuilt without that entry, and the removed entry is passed on.
                if (viewFlipper.getChildCount() == 1) {
                    ((KindergartenProfileActivity) kingergartenProfileActivity).removeSubImage(typeView, null);
                } else {
                    viewFlipper.removeViewAt(index);
                    if (sutTypeData != null) {
                        JSONArray remaining = new JSONArray();
                        for (int i = 0; i < sutTypeData.length(); i++) {
                            // For example, three items and index 1 leave the entries from 0 and 2,
                            // now at positions 0 and 1.
                            if (i != index) {
                                remaining.put(sutTypeData.opt(i));
                            }
                        }
                        typeDataMap.put(type, remaining);
                    }
                    ((KindergartenProfileActivity) kingergartenProfileActivity).removeSubImage(viewFlipper, subTypeInfo);
                }
            }
        });
        return imageClearBadge;
    }

    private ImageView createEditBadge(final PreSchoolImageView target) {
        ImageView imageEditBadge = new ImageView(kingergartenProfileActivity);
        imageEditBadge.setId(R.id.id_edit);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        imageEditBadge.setImageDrawable(ContextCompat.getDrawable(kingergartenProfileActivity, R.drawable.edit));
        imageEditBadge.setLayoutParams(lp);
        imageEditBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestImagePermissions(target);

            }
        });
        return imageEditBadge;
    }

    private ImageView createPlusBadge(final PreSchoolImageView target) {
        final ImageView imagePlusBadge = new ImageView(kingergartenProfileActivity);
        imagePlusBadge.setId(R.id.id_plus);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        imagePlusBadge.setImageDrawable(ContextCompat.getDrawable(kingergartenProfileActivity, R.drawable.add));
        imagePlusBadge.setLayoutParams(lp);
        imagePlusBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The plus icon turns into the edit icon as soon as it is tapped, before the
                // picker or permission request.
                imagePlusBadge.setImageDrawable(ContextCompat.getDrawable(kingergartenProfileActivity, R.drawable.edit));
                requestImagePermissions(target);
            }
        });
        return imagePlusBadge;
    }

    private ImageView chooseClearBadge(PreSchoolImageView target) {
        // A clear badge is always built, then dropped unless the target is registered under a list
        // type. An empty viewTypeMap gives null, and a target missing from a non-empty map gives a
        // null type that isListType rejects with NullPointerException.
        ImageView imageClearBadge = createClearBadge(target);
        if (viewTypeMap.isEmpty()) {
            imageClearBadge = null;
        } else {
            String type = viewTypeMap.get(target);
            if (!KindergartenProfileHelper.isListType(type)) {
                imageClearBadge = null;
            }
        }
        return imageClearBadge;
    }

    private ImageView chooseEditBadge(PreSchoolImageView target) {
        ImageView imageEditBadge;
        // List items get a plus badge while the image URL is empty and an edit badge once it is
        // set. When viewTypeMap is not empty, cover and profile images always get an edit badge;
        // when it is empty, only the URL rule applies.
        if (!TextUtils.isEmpty(target.getImageUrl())) {
            imageEditBadge = createEditBadge(target);
        } else {
            imageEditBadge = createPlusBadge(target);
        }

        if (!viewTypeMap.isEmpty()){
            String type = viewTypeMap.get(target);
            if(!KindergartenProfileHelper.isListType(type)){
                imageEditBadge = createEditBadge(target);
            }
        }

        return imageEditBadge;
    }

    public void attachBadges(PreSchoolImageView target) {
        if (target != null) {
            ImageView imageClearBadge = chooseClearBadge(target);
            ImageView imageEditBadge = chooseEditBadge(target);

            if (imageEditBadge != null) {
                if (imageEditBadge.getParent() != null) {
                    ViewGroup parent = (ViewGroup) imageEditBadge.getParent();
                    parent.removeView(imageEditBadge);
                }

                if (imageClearBadge != null && imageClearBadge.getParent() != null) {
                    ViewGroup parent = (ViewGroup) imageClearBadge.getParent();
                    parent.removeView(imageClearBadge);
                }

                // A FrameLayout parent takes the badges as extra children drawn over the image,
                // placed by the gravity in their FrameLayout params.
                if (target.getParent() instanceof FrameLayout) {
                    ((FrameLayout) target.getParent()).addView(imageEditBadge);
                    if (imageClearBadge != null) {
                        ((FrameLayout) target.getParent()).addView(imageClearBadge);
                    }
                } else if (target.getParent() instanceof ViewGroup) {
                    // Otherwise the image is wrapped: a new FrameLayout takes its place at the
                    // same index with its original layout params, the image fills the frame, and
                    // the badges go on top.
                    ViewGroup parentContainer = (ViewGroup) target.getParent();
                    int groupIndex = parentContainer.indexOfChild(target);
                    parentContainer.removeView(target);

                    FrameLayout badgeContainer = new FrameLayout(target.getContext());

                    ViewGroup.LayoutParams parentLayoutParams = target.getLayoutParams();
                    badgeContainer.setLayoutParams(parentLayoutParams);
                    target.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    parentContainer.addView(badgeContainer, groupIndex, parentLayoutParams);

                    badgeContainer.addView(target);
                    badgeContainer.addView(imageEditBadge);
                    if (imageClearBadge != null) {
                        badgeContainer.addView(imageClearBadge);
                    }
                } else if (target.getParent() == null) {
                }
            }
        }
    }

    private void updateBadges(final PreSchoolImageView imageView) {
        if (editable) {
            attachBadges(imageView);
        } else {
            // Badges are looked up by id inside the image's parent, the FrameLayout that
            // attachBadges added them to.
            View frameLayout = (View) imageView.getParent();
            if (frameLayout != null) {
                ViewGroup imageEditFrame = (ViewGroup) frameLayout;
                View editBadge = imageEditFrame.findViewById(R.id.id_edit);
                View clearBadge = imageEditFrame.findViewById(R.id.id_clear);
                View plusBadge = imageEditFrame.findViewById(R.id.id_plus);
                if (plusBadge != null) {
                    imageEditFrame.removeView(plusBadge);
                }

                if (editBadge != null) {
                    imageEditFrame.removeView(editBadge);
                }

                if (clearBadge != null) {
                    imageEditFrame.removeView(clearBadge);
                }
            }
        }
    }


    private int getItemIndex(View view) {
        ViewGroup linearLayout = null;
        // An image sits one level deeper, inside the badge FrameLayout, so the method climbs two
        // parents to reach the item layout; a text field climbs one. For example, an image in the
        // third item of a flipper returns 2.
        if (view instanceof ImageView) {
            linearLayout = (ViewGroup) view.getParent();  // FrameLayout 为了显示"编辑"badge
            linearLayout = (ViewGroup) linearLayout.getParent();
        } else {
            linearLayout = (ViewGroup) view.getParent();
        }
        ViewGroup filpLayout = (ViewGroup) linearLayout.getParent();
        int index = filpLayout.indexOfChild(linearLayout);
        return index;
    }

    // 将更改及时变更到baseInformation、subInformation中
    public void saveEditedValue(View editView) {
        // A view not registered through registerChildViews has no type, and isListType then throws
        // NullPointerException.
        String type = viewTypeMap.get(editView);
        if (KindergartenProfileHelper.isListType(type)) {
            saveSubValue(editView, type);
        } else {
            saveBaseValue(editView, type);
        }

    }

    private JSONObject buildSubData(String type, int viewId, String newValues, int index) {
        JSONArray typeData = (JSONArray) typeDataMap.get(type);
        String name = findViewKey(KindergartenProfileHelper.listItemKeys, type, viewId);

        JSONObject subData;
        if(typeData != null) {  // 原始数据中同一类型有多个简历时，位置：0，1，2，3...
            JSONObject subData1 = typeData.optJSONObject(index);
            if (subData1 != null) {
                subData = new JSONObject();
                try {
                    // optInt parses the string copy of "id" made by putListSection; a missing or
                    // non-numeric id becomes 0.
                    subData.put("id", subData1.optInt("id"));
                    // The new object holds only the id and the one edited field, not the other
                    // original fields.
                    subData.put(name, newValues);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return subData;
            }
        }

        // 原始数据某一类型可能不存在时
        subData = new JSONObject();
        if (!TextUtils.isEmpty(name)) {
            int existViewId = profileHelper.getViewId(type, name);
            // When the resource name does not resolve to an id, the field is stored as an empty
            // string instead of the typed value.
            String s = existViewId == 0 ? "" : newValues;
            try {
                subData.put(name, s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return subData;
    }

    private String readEditValue(View editView) {
        // Any ImageView is cast to PreSchoolImageView, so registered image views are expected to
        // be that type; anything else is read as an EditText.
        return editView instanceof ImageView ? ((PreSchoolImageView) editView).getImageUrl() : ((EditText) editView).getText().toString();
    }

    private void saveSubValue(View editView, String type) {
        String newValues = readEditValue(editView);
        int index = getItemIndex(editView);
        int viewId = editView.getId();
        JSONObject subData;
        // Three cases follow: no array yet for the type, an array with no object at this index, or
        // an existing object whose field is overwritten while its stored id is kept.
        JSONArray typeData = subInformation.optJSONArray(type);
        if(typeData == null) {
            typeData = new JSONArray();
            subData = buildSubData(type, viewId, newValues, index);
            try {
                // JSONArray.put at an index pads the earlier positions with null; for example, a
                // first edit at index 2 gives [null, null, item].
                typeData.put(index, subData);
                subInformation.put(type, typeData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        subData = typeData.optJSONObject(index);
        if(subData == null) {
            subData = buildSubData(type, viewId, newValues, index);
            try {
                typeData.put(index, subData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        String name = findViewKey(KindergartenProfileHelper.listItemKeys, type, viewId);
        try {
            subData.put(name, newValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Returns the key whose view id for this type equals viewId, or "id" if none does
    private String findViewKey(String[] nameKeys, String type, int viewId) {
        for (String s : nameKeys) {
            int id = profileHelper.getViewId(type, s);
            if (id == viewId) {
                return s;
            }
        }
        return "id";
    }

    private void saveBaseValue(View editView, String type) {
        String newValues= readEditValue(editView);
        int viewId = editView.getId();
        // For example, a field with id cover_phone under type "cover" resolves to "phone"; an
        // unmatched id resolves to "id", and the value is stored under that key.
        String name = findViewKey(KindergartenProfileHelper.allProfileKeys, type, viewId);

        if (!TextUtils.isEmpty(name)) {
            try {
                baseInformation.put(name, newValues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupEditText(final EditText editTextView) {
        // Focusability follows the editable flag, and read-only fields still scroll through
        // ScrollingMovementMethod.
        editTextView.setMovementMethod(new ScrollingMovementMethod());
        editTextView.setFocusableInTouchMode(editable);
        editTextView.setFocusable(editable);

        if (!editable) {
            EditTextHelper.applyReadOnly(editTextView);
        } else {
            // Each text change is saved at once, so baseInformation and subInformation track the
            // field as the user types.
            editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    saveEditedValue((View) editTextView);
                }
            });
        }

        Drawable background;
        if (!editable) {
            background = null;
        } else {
            background = ContextCompat.getDrawable(editTextView.getContext(), R.drawable.preschool_profile_text_sel1);
        }

        // setBackground exists from API 16 (JELLY_BEAN), and older versions use
        // setBackgroundDrawable; in read-only mode the null background clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            editTextView.setBackground(background);
        } else {
            editTextView.setBackgroundDrawable(background);
        }
    }
}
