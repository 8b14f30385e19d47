/*
 * Marks form controls that server-side errors name. register maps field names to views in
 * registration order. apply takes a name-to-message JSON object, undoes the previous marks, then
 * for each matching control saves its tint, tints it red, sets the error text on a TextView or a
 * Spinner's selected view, and announces it. The first marked control gets focus and is scrolled
 * into view.
 */
package ru.dorvinix.app;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeFormErrors {
    private final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * Holds only the currently marked views, keyed by object identity, with the tint each had
     * before marking.
     */
    private final Map<View, ColorStateList> originalTints = new IdentityHashMap<>();
    void register(String name, View view) { controls.put(name, view); }
    void forget() { controls.clear(); originalTints.clear(); }
    void clear() {
        for(View view:originalTints.keySet()) {
            view.setBackgroundTintList(originalTints.get(view));
            if(view instanceof TextView) ((TextView)view).setError(null);
            else if(view instanceof Spinner) { View selected=((Spinner)view).getSelectedView(); if(selected instanceof TextView) ((TextView)selected).setError(null); }
        }
        originalTints.clear();
    }
    void apply(JSONObject errors) {
        // A null argument leaves the existing marks in place, while an empty object clears them
        // all.
        if(errors==null) return;
        clear();
        View focus=null;
        // Iterating registration order, not JSON order, decides which control receives focus.
        for(Map.Entry<String, View> entry:controls.entrySet()){
            String key=entry.getKey(); String message=errors.optString(key); if(message.isEmpty()) continue;
            View view=entry.getValue(); originalTints.put(view,view.getBackgroundTintList());
            view.setBackgroundTintList(ColorStateList.valueOf(0xffb3261e));
            if(view instanceof TextView) ((TextView)view).setError(message);
            else if(view instanceof Spinner) { View selected=((Spinner)view).getSelectedView(); if(selected instanceof TextView) ((TextView)selected).setError(message); }
            view.announceForAccessibility(message);
            if(focus==null) focus=view;
        }
        if(focus!=null) {
            focus.requestFocus();
            View finalFocus=focus;
            // Posted so the scroll request runs later on the view's queue, with a rectangle
            // covering the whole view in its own coordinates.
            focus.post(() -> finalFocus.requestRectangleOnScreen(new Rect(0, 0, finalFocus.getWidth(), finalFocus.getHeight()), true));
        }
    }
}
