/*
 * Supplies image views for a gallery widget from an array of prefixed image paths, one per item,
 * and forwards item clicks and selections to script handlers as event objects carrying the sender
 * component and index. Bitmaps are decoded from "@img:" plugin image names or "@file:" paths each
 * time getView builds a view. displayMode picks the view kind: 3 gives full-size zoomable views, 1
 * gives thumbnails with a drawn reflection cached as PNG files under a per-instance directory, and
 * other values give plain thumbnails. Changing the item count or a path deletes the cache files it
 * affects.
 */
package com.pelvitix.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelvitix.ActivityCreator;
import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class GalleryAdapter extends BaseAdapter
								 implements AdapterView.OnItemClickListener,
								 			AdapterView.OnItemSelectedListener
{
	ActivityCreator	activity;
	/**
	 * Indexed by item position, with length matching itemCount; entries never set stay null and
	 * their items get no bitmap.
	 */
	private String[]  		imagePaths = null;
	
    public	EventTarget		selectHandler	= null,
							clickHandler	= null;

    private int   itemCount    = 0;	    
    
    /**
     * Layout size of thumbnail views in modes other than 3; -1 equals the FILL_PARENT layout
     * constant.
     */
    public	int			thumbWidth	  = -1,
    		   			thumbHeight	  = -1;
    public Drawable 	itemBackground= new ColorDrawable(0);
    public int    		displayMode	  = 0;
                
	public GalleryAdapter(ActivityCreator activity) 
	{
        this.activity = activity;
        // Removes cache files left in this instance's directory before any view is built.
        clearCache();
    }
	
    /**
     * Decodes as RGB_565 and returns null for null, empty or unprefixed paths, for a failed
     * decode, or after an out-of-memory error, which is reported by toast and log.
     */
    private Bitmap loadBitmap(String path)
    {
    	System.gc();
    	Bitmap bmp= null;
		
    	String pathLC;
		if(path==null || 
				path.equals("")) return bmp;
		pathLC= path.toLowerCase();
		
		try
		{
			BitmapFactory.Options opts= new BitmapFactory.Options();
			opts.inPreferredConfig= Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inTempStorage = new byte[48 * 1024];
			String amoName;
			String filePath;
			// The prefix test ignores case but the name is cut from the original path, so
			// "@IMG:a.png" resolves to the files directory plus /plugin/images/a.png.
			if(pathLC.startsWith("@img:"))
			{
				amoName= path.substring(5);
				filePath = activity.getFilesDir().getPath()+ "/plugin/images/"+ amoName;
			}
			else if(pathLC.startsWith("@file:"))
			{
				filePath = path.substring(6);
			}
			else
			{
				return bmp;
			}
			
			// Files marked AMO01 are XOR-encoded with the plugin key
			amoName= PluginManager.getFileName(filePath);
			if(amoName.toUpperCase().startsWith("AMO01"))
			{
				byte[] bytes= PluginManager.readFileBytes(filePath);
				if(bytes!=null)
				{
					// Only the first min(key length, file length) bytes are XORed; the rest is
					// decoded as stored.
					for(int i=0; 
							i<PluginManager.xorKey.length &&
							i<bytes.length;
							i++)
					{
						bytes[i]^= PluginManager.xorKey[i];
					}
					
					bmp= BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
				}
			}
			else
			{
				bmp= BitmapFactory.decodeFile(filePath, opts);
			}
			
		}
		catch(OutOfMemoryError oom)
		{
			System.gc();
			AmoUtils.showToast(activity, "内存不足，图片加载失败", false);
			AmoLog.error("aMo", "内存不足，图片加载失败:"+path);
		}
		
		return bmp;
    }
    
	
    /**
     * Deletes everything beneath dir depth-first but leaves dir itself; a null listing, as for a
     * missing directory, is skipped.
     */
    private void deleteDir(File dir){
    	File[] listFile = dir.listFiles();
    	if (listFile == null) return;
    	for (File file : listFile) {
    		if (file.isDirectory()){
    			deleteDir(file);
    			file.delete();
    		}
    		else {
    			file.delete();
    		}
    	}
    }
    
    private String cacheDir(){
    	// Each adapter instance gets its own subdirectory via its hash code; files inside are
    	// named by item position.
    	return activity.getFilesDir().getPath() + "/galleryCache/" + hashCode()+ "/";
    }
    
    public final String getImagePath(int index) 
    {
    	if(imagePaths==null) imagePaths = new String[itemCount];
    	if(index>=itemCount || index<0)  return null;
    	return imagePaths[index];
    }
    
    public final void clearCache() 
    {
    	loaderRunning = false;
    	if(loaderThread != null) loaderThread.interrupt();
    	loaderThread = null;
    	
    	// Every cached reflection is removed, so mode-1 views are redrawn on their next getView.
    	File dir = new File(cacheDir());
    	deleteDir(dir);
    	dir.delete();
    }

    public final void setImagePath(int index, String path) 
    {
    	if(imagePaths==null) imagePaths = new String[itemCount];
    	if(index>=itemCount || index<0)  return;
    	
    	imagePaths[index] = path;
    	// Drops only this index's cached reflection so the new image is rendered next time.
    	String cacheFile= cacheDir() + index;
    	File file = new File(cacheFile);
    	file.delete();
    }
    
    public final void setItemCount(int count) 
    {
    	// With no items yet the array is just allocated. Otherwise the first min(old, new) paths
    	// are kept, so 5 to 3 keeps paths 0-2 and 3 to 5 adds two null entries; the cache is
    	// cleared because its files are named by position.
    	if(itemCount==0)
    	{
    		itemCount = count;
    		imagePaths = new String[itemCount];
    	}
    	else
    	{
    		if(imagePaths != null)
    		{
    			String[] tmp = new String[count];
    			int nCount = Math.min(count, itemCount);
    			System.arraycopy(imagePaths, 0, tmp, 0, nCount);
    			imagePaths = tmp;
    		}
    		itemCount = count;
    		clearCache();
    	}
    }    
	
	public final int getCount() 
	{
		return itemCount;
	}

	public final Object getItem(int position) 
	{
		// The position serves as both item and id.
		return position;
	}

	public final long getItemId(int position) 
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		if(position>=itemCount || position<0) return null;
		if(imagePaths==null) imagePaths = new String[itemCount];
		ImageView imageView = null;
		Bitmap bmp = null;
		
		// Mode 3 views fill the gallery and use matrix scaling so ZoomImageView can control the
		// zoom.
		if(displayMode==3) 
		{
			bmp = loadBitmap(imagePaths[position]);
			ZoomImageView zoomView= new ZoomImageView(activity);
			imageView = zoomView;

			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
			zoomView.setLayoutParams(layoutParams);
			zoomView.setScaleType(ImageView.ScaleType.MATRIX);
			zoomView.setBackgroundDrawable(itemBackground);
			zoomView.setImageBitmap(bmp);
		}
		else
		{
			imageView = new ImageView(activity);
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					thumbWidth, thumbHeight);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageView.setBackgroundDrawable(itemBackground);
	        
	        // Modes other than 1 and 3 show the decoded bitmap directly with no caching.
	        if(displayMode != 1)
	        {
	        	imageView.setImageBitmap(loadBitmap(imagePaths[position]));
	        }
	        else
	        {
	        	String cacheFile= cacheDir()+ position;
	        	File file = new File(cacheFile);
	            // A cached file already holds the composed image with reflection, so it is loaded
	            // through the "@file:" prefix instead of being redrawn.
	            if(file.exists()) 
				{
					imageView.setImageBitmap(loadBitmap("@file:"+cacheFile));
				}
				else
				{
					bmp = loadBitmap(imagePaths[position]);
					if(bmp==null)
					{
						imageView.setImageBitmap(null);
					}
					else
					{
						// Draw the image with a fading mirrored reflection below it and cache the result
						int bw = bmp.getWidth();
						int bh = bmp.getHeight();
						int cw = bw+0;
						// For a 100x50 bitmap the canvas is 100 wide and 50+2+10=62 high: image
						// rows 0-49, a 2-pixel strip, then a 10-row reflection.
						int ch = bh+2+ bh/5;
						
						Matrix flipMatrix = new Matrix();  
						flipMatrix.preScale(1, -1);
						if(bw==0 || bh==0 || ch==0)
						{
							imageView.setImageBitmap(null);
						}
						else
						{
							// Flipped vertically, so its top rows are the source's bottom rows,
							// which the reflection shows nearest the image.
							Bitmap reflect= Bitmap.createBitmap(bmp, 0,0, bw,bh,flipMatrix, false);
							Bitmap reflect_tmp= Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
							Shader shader = new LinearGradient(
									0, bmp.getHeight(), 
									0, reflect_tmp.getHeight()+2, 
									0x60ffffff, 0x00ffffff, 
									Shader.TileMode.CLAMP);
							
							
							Canvas canvas = new Canvas(reflect_tmp);
							canvas.drawBitmap(bmp, 0, 0, null);
							// The source is recycled once drawn; the displayed bitmap is decoded
							// afresh from the cache file.
							bmp.recycle();
							
							Paint pnt= new Paint();
							// A default Paint is opaque black, so this draws a 2-pixel black line
							// between image and reflection.
							canvas.drawRect(0, bh, bw, bh+2, pnt);
							
							RectF destRect = new RectF(0, bh+2, bw, bh+2+ bh/5);
							// Copies only the top fifth of the flipped bitmap, at unchanged scale,
							// into the band under the line.
							Rect sourceRect = new Rect(0, 0, bw, bh/5);
							canvas.drawBitmap(reflect, sourceRect, destRect, null);
							reflect.recycle();
							
							pnt = new Paint();
							pnt.setShader(shader);
							// DST_IN keeps the drawn pixels but multiplies their alpha by the
							// gradient, fading from alpha 0x60 at the image's bottom edge toward
							// transparent further down.
							pnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
							canvas.drawRect(0, bh, bw, reflect_tmp.getHeight()+2, pnt);
							
														
							ByteArrayOutputStream bos= new ByteArrayOutputStream();
							// PNG is lossless, so the quality argument of 60 has no effect.
							reflect_tmp.compress(Bitmap.CompressFormat.PNG, 60, bos);
							reflect_tmp.recycle();
							AmoUtils.writeBytesToFile(bos.toByteArray(), cacheFile);
							// Decoded with default options, not loadBitmap's RGB_565 settings.
							bmp= BitmapFactory.decodeFile(cacheFile);
							imageView.setImageBitmap(bmp);
							System.gc();
						}
					}
				} 
	        }
		}
		return imageView;
	}
	
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Nothing is sent without a view or a click handler; the handler receives one event with
		// the view's component and the position.
		if(view == null || clickHandler==null) return;
		ScriptObject event = new ScriptObject(ScriptObject.PROTOTYPE);
		event.put("sender", ActivityCreator.getComponent(view));
		event.put("index", position);
		activity.invokeCallback(clickHandler, new Object[] {event});
	}

	boolean loaderRunning = false;
	Thread loaderThread = null;
	
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Same event shape as clicks, sent to the select handler.
		if(view == null || selectHandler ==null) return;
		
		ScriptObject event = new ScriptObject(ScriptObject.PROTOTYPE);
		event.put("sender", ActivityCreator.getComponent(view));
		event.put("index", position);
		activity.invokeCallback(selectHandler, new Object[] {event}); 
	}

	/**
	 * Losing the selection sends no callback.
	 */
	public final void onNothingSelected(AdapterView<?> parent) 
	{
	}
}
