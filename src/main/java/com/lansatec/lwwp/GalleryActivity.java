package com.lansatec.lwwp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

/** GalleryActivity
 * This activity shows the photos stored externally in an app accessible storage.
 * This can also show the photos set as "Local albums" in the preferences.
 */
public class GalleryActivity extends Activity {
	
	String [] photos = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        try {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	// The selector value doubles as the album name for the cache lookup. Only
        	// "local_albums" reads from the media store instead.
        	String current_albums = prefs.getString("currentPicsSelector", "All");
        	if(current_albums.equals("local_albums")){
        		try {
					photos = PhotoUtils.fetchFromMediaStore(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}else
        		photos = PhotoUtils.getAllPhotosFromCache(current_albums);
        	// photos stays null if the media store fetch throws, and the title then shows a count
        	// of 0.
        	if(photos!=null){
        		setTitle(getTitle() + " ("+photos.length+")");
        		GridView gridview = (GridView) findViewById(R.id.gridview);
		        gridview.setAdapter(new PhotoAdapter(this, photos));
		        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		            	Intent intent = new Intent(getBaseContext(), LWPPhotoFullScreen.class);
		            	PathTask pathTask = (PathTask) v.getTag();
		            	String path = pathTask.path;
		            	try{
		            		String title, photo_id = "";
		            		// The name is split as title_id_rest. For example,
		            		// "/x/Sunset_42_a.jpg" gives title "Sunset" and id "42". A name with
		            		// only one '_' is taken as a name without '_'.
		            		int start_title = path.lastIndexOf('/');
		            		int end_title = path.indexOf('_', start_title);
		            		if(end_title > -1 && end_title < path.lastIndexOf('_')){
		            			title = path.substring(start_title+1, end_title);
		            			int start_id = end_title + 1;
		            			int end_id = path.lastIndexOf('_');
		            			photo_id = path.substring(start_id, end_id);		            			
		            		}else{
		            			// With fewer than two '_' after the last '/', the whole file name is
		            			// the title and the id stays "".
		            			title = path.substring(start_title+1);
		            		}
		            		intent.putExtra("image_path", path);
		            		intent.putExtra("image_title", title);
		            		intent.putExtra("image_id", photo_id);
			        		intent.putExtra("gallery", true);
			        		startActivity(intent);
		            	}catch(Exception e){
		            		Toast.makeText(getBaseContext(), "Error in parsing filename: "+path, Toast.LENGTH_LONG).show();
		            	}
		            }
		        });
        	}else{
        		setTitle(getTitle() + " (0)");
        	}
        }catch(Exception e){}
	}	
}
