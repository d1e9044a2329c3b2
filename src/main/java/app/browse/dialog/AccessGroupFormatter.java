/*
 * Maps access-group keys to display names, icon drawables and plural count labels, and shows text
 * in views. getAccessGroupName pairs two string arrays by position. The two icon methods check key
 * prefixes in a fixed order, and the first match wins. getItemCountText resolves and caches an
 * item's media type, then passes it to getCountText, which picks a plural resource and finishes in
 * getQuantityText. The class keeps no state of its own apart from the media type cached on each
 * Container.
 */
package app.browse.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.content.Container;
import app.content.MediaType;
import app.log.ErrorLogger;

import com.garsavia.App;
import com.garsavia.R;

@TargetApi(13)
public final class AccessGroupFormatter {

	public AccessGroupFormatter(){
	}

	/**
	 * Looks up epaKey's position in access_group_values and returns the entry at that same
	 * position, so both arrays must stay the same length and order. A key not in the values is
	 * returned as it is.
	 */
	public static String getAccessGroupName(Context ctx, String epaKey){
		String[] keys = ctx.getResources().getStringArray(R.array.access_group_values);
		int pos=0;
		int n = keys.length;
		for(int i=0; i<n; i++){
			if(keys[i].equals(epaKey)){
				break;
			}else{
				pos++;
			}
		}
		// After the loop, pos is the match index, or n when nothing matched. For example, a key at
		// index 2 returns entries[2], and a missing key (including null, since equals(null) is
		// false) returns the key itself.
		return pos < n ? ctx.getResources().getStringArray(R.array.access_group_entries)[pos] : epaKey;
	}

	/**
	 * Order matters: the "_OF" and "_PL" checks look at characters 1 to 3 of any key, so "A_OF..."
	 * gets the online icon, not the audio icon. "A_ALB" must come before "A_A", and "A_RA" before
	 * "A_R", or the shorter prefix would catch them. Any key that matches nothing, including "",
	 * ends in the final else with the video icon. A null key throws at length().
	 */
	public static int getIconResource(String epaKey){
		int icon = R.drawable.icon_titles;
		if(epaKey.length()>3 && epaKey.subSequence(1, 4).equals("_OF")){
			icon=R.drawable.icon_online;
		}else if(epaKey.length()>3 && epaKey.subSequence(1, 4).equals("_PL")){
			icon=R.drawable.icon_playlist;
		}else if(epaKey.length()>2 && epaKey.subSequence(1, 3).equals("_F")){
			icon=R.drawable.icon_folder;
		}else if(epaKey.startsWith("A_ALB")){
			icon=R.drawable.icon_audio_album;
		}else if(epaKey.startsWith("A_A")
				|| epaKey.startsWith("AL_A")
				|| epaKey.startsWith("A_C")){
			icon=R.drawable.icon_person;
		}else if(epaKey.startsWith("A_RA")){
			icon=R.drawable.icon_audio_random_albums;
		}else if(epaKey.startsWith("A_R")){
			icon=R.drawable.icon_random;
		}else if(epaKey.startsWith("A_T")){
			icon=R.drawable.icon_titles;
		}else if(epaKey.startsWith("A_LAA")){
			icon=R.drawable.icon_audio_last_added_albums;
		}else if(epaKey.startsWith("A")){
			icon=R.drawable.icon_audio;
		}
		//image.*
		else if(epaKey.startsWith("I")){
			icon=R.drawable.icon_image;
			// Only "I_Y..." and "I_T..." image keys switch to the by-date icon; other "I" keys
			// keep the plain image icon.
			if(epaKey.startsWith("I_Y") || epaKey.startsWith("I_T")){
				icon = R.drawable.icon_by_date;
			}				
		}
		//video.*
		else if(epaKey.equals("V_M")){ //M as in Movie
			icon=R.drawable.icon_movie;
		}else if(epaKey.startsWith("V_S")){ //S as in Series
			icon=R.drawable.icon_series;
		}else if(epaKey.startsWith("V_D")){ //D as in Director
			icon=R.drawable.icon_director;
		}else if(epaKey.startsWith("V_A")){ //A as in Actor
			icon=R.drawable.icon_group;
		}else if(epaKey.startsWith("V_P")){
			icon=R.drawable.icon_person;
		}else if(epaKey.equals("V_LV")){ //LV as in Last viewed
			icon=R.drawable.icon_last_viewed;
		}else if(epaKey.equals("V_LA")){ //LA as in Last added
			icon=R.drawable.icon_last_added;
		}else if(epaKey.equals("V_LANV")){ //LANV as in Last added not viewed
			icon=R.drawable.icon_recently_unwatched;
		}else if(epaKey.equals("V_G")){ //G as in Genre
			icon=R.drawable.icon_genre;
		}else if(epaKey.startsWith("V_T")){ //T as in Title
			icon=R.drawable.icon_titles;
		}		
		else if(epaKey.startsWith("V_RY")){ //RY as in Released (Year)
			icon=R.drawable.icon_by_date;
		}
		else if(epaKey.equals("V_R")){ //R as in Rating
			icon=R.drawable.icon_video_rating;
		}
		else{
			icon=R.drawable.icon_video;
		}
		return icon;
	}

	/**
	 * Mirrors getIconResource branch for branch with the _light drawables, so both chains must
	 * keep the same checks in the same order.
	 */
	public static int getLightIconResource(String epaKey){
		int icon = R.drawable.icon_titles_light;
		if(epaKey.length()>3 && epaKey.subSequence(1, 4).equals("_OF")){
			icon=R.drawable.icon_online_light;
		}else if(epaKey.length()>3 && epaKey.subSequence(1, 4).equals("_PL")){
			icon=R.drawable.icon_playlist_light;
		}else if(epaKey.length()>2 && epaKey.subSequence(1, 3).equals("_F")){
			icon=R.drawable.icon_folder_light;
		}else if(epaKey.startsWith("A_ALB")){
			icon=R.drawable.icon_audio_album_light;
		}else if(epaKey.startsWith("A_A")
				|| epaKey.startsWith("AL_A")
				|| epaKey.startsWith("A_C")){
			icon=R.drawable.icon_person_light;
		}else if(epaKey.startsWith("A_RA")){
			icon=R.drawable.icon_audio_random_albums_light;
		}else if(epaKey.startsWith("A_R")){
			icon=R.drawable.icon_random_light;
		}else if(epaKey.startsWith("A_T")){
			icon=R.drawable.icon_titles_light;
		}else if(epaKey.startsWith("A_LAA")){
			icon=R.drawable.icon_audio_last_added_albums_light;
		}else if(epaKey.startsWith("A")){
			icon=R.drawable.icon_audio_light;
		}
		//image.*
		else if(epaKey.startsWith("I")){
			icon=R.drawable.icon_image_light;
			if(epaKey.startsWith("I_Y") || epaKey.startsWith("I_T")){
				icon = R.drawable.icon_by_date_light;
			}
		}
		//video.*
		else if(epaKey.equals("V_M")){ //M as in Movie
			icon=R.drawable.icon_movie_light;
		}else if(epaKey.startsWith("V_S")){ //S as in Series
			icon=R.drawable.icon_series_light;
		}else if(epaKey.startsWith("V_D")){ //D as in Director
			icon=R.drawable.icon_director_light;
		}else if(epaKey.startsWith("V_A")){ //A as in Actor
			icon=R.drawable.icon_group_light;
		}else if(epaKey.startsWith("V_P")){
			icon=R.drawable.icon_person_light;
		}else if(epaKey.equals("V_LV")){ //LV as in Last viewed
			icon=R.drawable.icon_last_viewed_light;
		}else if(epaKey.equals("V_LA")){ //LA as in Last added
			icon=R.drawable.icon_last_added_light;
		}else if(epaKey.equals("V_LANV")){ //LANV as in Last added not viewed
			icon=R.drawable.icon_recently_unwatched_light;
		}else if(epaKey.equals("V_G")){ //G as in Genre
			icon=R.drawable.icon_genre_light;
		}else if(epaKey.startsWith("V_T")){ //T as in Title
			icon=R.drawable.icon_titles_light;
		}		
		else if(epaKey.startsWith("V_RY")){ //RY as in Released (Year)
			icon=R.drawable.icon_by_date_light;
		}
		else if(epaKey.equals("V_R")){ //R as in Rating
			icon=R.drawable.icon_video_rating_light;
		}
		else{
			icon=R.drawable.icon_video_light;
		}
		return icon;
	}

	public static String getItemCountText(Context activity, Container item) {
		MediaType type = item.cachedType;
		if(type==null){
			// Stores the resolved type on the item, so later calls for the same item skip
			// resolveMediaType.
			type = item.cachedType = ErrorLogger.resolveMediaType(item.id, item.parentId);
		}
		// Passes a null default and useZeroItem false, so any branch that keeps the default yields
		// null.
		return getCountText(activity, type, item.parentId, item.childCount, null, false);
	}

	public static String getCountText(Context activity, MediaType type, String parentId, int childCount, String defaultValue, boolean useZeroItem) {
		String result = defaultValue;
		Resources r = activity.getResources();
		if(type==MediaType.AUDIO_ARTIST){
			// With useZeroItem, a non-zero count is reduced by one: 5 gives 4 albums, and 1 gives
			// 0, which getQuantityText turns into null. Without it, 5 stays 5.
			result = getQuantityText(r, R.plurals.albums, childCount!=0 && useZeroItem ? childCount-1 : childCount, useZeroItem);
		}else if(type==MediaType.AUDIO_ALBUMS){					
			result = getQuantityText(r, R.plurals.albums, childCount, useZeroItem);
		}else if(type==MediaType.AUDIO_ARTISTS){
			result = getQuantityText(r, R.plurals.artists, childCount, useZeroItem);
		}else if(type==MediaType.VIDEO_SERIES){
			result = getQuantityText(r, R.plurals.seasons, childCount, useZeroItem);
		}else if(useZeroItem){
			if(type==MediaType.AUDIO_ARTIST_ALBUM || type==MediaType.VIDEO_SEASON){
				//keep the default value
			}else if(type==MediaType.VIDEO_SERIES_LIST){
				result = getQuantityText(r, R.plurals.series, childCount, useZeroItem);
			}else if(type==MediaType.VIDEO_LAST_AOV){
				result = getQuantityText(r, R.plurals.videos, childCount, useZeroItem);
			}else{
				result = null;
			}
		}else if(type==MediaType.AUDIO_ARTIST_ALBUM || type==MediaType.AUDIO_ALBUM){
			result = getQuantityText(r, R.plurals.tracks, childCount, useZeroItem);
		}else if(type==MediaType.VIDEO_SEASON){
			result = getQuantityText(r, R.plurals.episodes, childCount, useZeroItem);            	
		}else if(type==MediaType.ROOT || type==MediaType.IMAGE_ROOT || type==MediaType.AUDIO_ROOT || type==MediaType.VIDEO_ROOT || parentId.length()==1){
			result = null;
		}else{
			result = getQuantityText(r, R.plurals.items, childCount, useZeroItem);
		}
		return result;
	}

	public static String getQuantityText(Resources res, int resId, int quantity, boolean useZeroItem){
		// quantity is passed twice: once to choose the plural form and once as the format
		// argument, so a resource such as "%d tracks" prints the number. With useZeroItem, a zero
		// count yields null instead.
		return useZeroItem && quantity==0 ? null : res.getQuantityString(resId, quantity, quantity);
	}

	public static String getDisplayTheme(Context ctx){
		// The fallback is chosen from App.useDarkTheme at call time and is used only when no
		// "displayTheme" value is stored.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("displayTheme", App.useDarkTheme ? "DARK" : "LIGHT");
	}

	public static void showTextOrHide(TextView view, LinearLayout container, String value){
		// This only ever makes views visible. For a null, empty or blank value, or a null view,
		// visibility is left as it is, so callers must start the views hidden.
		if(value!=null && !value.trim().equals("") && view!=null){
			if(container!=null){
				container.setVisibility(View.VISIBLE);
			}
			view.setVisibility(View.VISIBLE);
			view.setText(value);
		}
	}
}
