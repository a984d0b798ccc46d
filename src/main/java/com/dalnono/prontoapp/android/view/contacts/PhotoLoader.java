/*
 * Supplies contact avatars to ImageViews, keeping up to 50 decoded photos in a most-recently-used
 * cache keyed by contact pk. load serves a cache hit or a stub at once. On a miss it either
 * fetches on the calling thread and caches the photo, or defers the fetch to a BitmapDisplay
 * posted to the calling thread's Handler, depending on doImmediately. A low-priority worker thread
 * started by the constructor drains a queue of PhotoLoadTask entries and hands each result to the
 * UI thread through BitmapApplier.
 */
package com.dalnono.prontoapp.android.view.contacts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Handler;
import android.widget.ImageView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.model.CGPContact;
import com.dalnono.prontoapp.android.util.DebugLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhotoLoader implements Runnable {
  static final int CacheSize = 50;
  /**
   * Parallel arrays: slot i holds the photo for contact cacheIds[i]. Index 0 is the most recently
   * used, and the last slot is evicted next. Unused slots keep id 0, which lookups skip because
   * they require id > 0.
   */
  private Bitmap[] cacheData = new Bitmap[CacheSize];
  private long[] cacheIds = new long[CacheSize];
  private Bitmap stubNoPhoto;
  private Bitmap stubPhotoLoading;
  private Bitmap groupAvatar;

  public PhotoLoader(Context ctx) {
	stubNoPhoto = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.contact_stub_image);
    stubPhotoLoading = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.contact_loading_image);
	groupAvatar = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.group_avatar);
	Thread runningThread = new Thread(this);
    runningThread.setPriority(Thread.MIN_PRIORITY);
	runningThread.start();
  }

  /**
   * Moves slot index to the front and shifts slots 0..index-1 back one place, e.g. index 3 with
   * ids [a,b,c,d] gives [d,a,b,c]. Index 0 needs no move.
   */
  private void moveToTop(int index) {
    if (index > 0) {
      Bitmap data = cacheData[index];
      long id = cacheIds[index];
      while (-- index >= 0) {
        cacheData[index + 1] = cacheData[index];
        cacheIds[index + 1] = cacheIds[index];
      }
      cacheData[0] = data;
      cacheIds[0] = id;
    }
  }

  /**
   * Linear search. A hit at index 25 or later is promoted to the front, while hits in the front
   * half stay put to avoid shifting. Ids of zero or below always miss.
   */
  private Bitmap getFromCache(long id) {
    Bitmap bitmap = null;
    if (id > 0)
      for (int i = 0; i < CacheSize; i++)
        if (cacheIds[i] == id) {
          bitmap = cacheData[i];
          if (i >= (CacheSize / 2))
            moveToTop(i);
          break;
        }
    return bitmap;
  }

  /**
   * Overwrites the last slot, evicting its entry, then promotes the new entry to the front.
   */
  private void putIntoCache(Bitmap theMap, long id) {
    DebugLog.info("PhotoLoader: Contact[" + id + "] photo cached");
    cacheData[CacheSize - 1] = theMap;
    cacheIds[CacheSize - 1] = id;
    moveToTop(CacheSize - 1);
  }

  /**
   * Marks the first slot with this id as id -1 with no bitmap; slots are not compacted.
   */
  private void removeFromCache(long id) {
    if (id > 0)
      for (int i = 0; i < CacheSize; i++)
        if (cacheIds[i] == id) {
          cacheIds[i] = -1;
          cacheData[i] = null;
          break;
        }
  }

  public void unCache(CGPContact theContact) {
	  if (theContact!=null)
		  removeFromCache(theContact.getPk());
  }
  
  /**
   * Blanks the view first so it does not show an old image while loading. A null contact gets the
   * no-photo stub. In the immediate path a miss calls getPhoto on this thread and caches only real
   * photos, so a contact without a photo is fetched again on every call.
   */
  public void load(CGPContact theContact, ImageView theView) {
	if (theView!=null) { 
	    theView.setImageBitmap(null);
	    DebugLog.info("Native memory pool size = " + ((Debug.getNativeHeapAllocatedSize() + 1023) / 1024) + "K");
	    Bitmap theMap;
	    if (theContact==null)
	    	theMap = stubNoPhoto;
		else
			theMap = getFromCache(theContact.getPk());
	    if (doImmediately || (theMap != null)) {
	      DebugLog.info("PhotoLoader: Contact["+(theContact==null?0:theContact.getPk())+"] immediately -> top="+theView.getTop()+" "+theView.toString());
	      if (theMap == null) {
	    	  theMap = theContact.getPhoto(CGPContact.ImageSize);
	    	  if (theMap==null)
	    		  theMap = stubNoPhoto;
	    	  else
	    		  putIntoCache(theMap, theContact.getPk());
	      }
	      theView.setImageBitmap(theMap);
	    } else {
	      // Deferred path: the view's tag holds a pending BitmapDisplay. If one is already
	      // pending, only its contact is replaced, so a reused view loads just the latest contact.
	      BitmapDisplay theDisplay = (BitmapDisplay) theView.getTag();
	      if (theDisplay == null) {
	    	theView.setImageBitmap(stubPhotoLoading);
	        theDisplay = new BitmapDisplay(theView);
	        theView.setTag(theDisplay);
	      }
	      theDisplay.setContact(theContact);
	    }
	}
  }

  private boolean doImmediately = true;

  public void loadGroup(ImageView theView) {
	theView.setImageBitmap(groupAvatar);	  
  }

  
  /**
   * Its constructor posts itself with runOnUiThread, so the view's context must be an Activity and
   * the bitmap is set on the UI thread.
   */
  class BitmapApplier implements Runnable {

    private Bitmap theMap;
    private ImageView theView;

    public BitmapApplier(Bitmap xMap, ImageView xView) {
      theMap = xMap;
      theView = xView;
      DebugLog.info("PhotoLoader: MAP["+(xMap==stubNoPhoto ? "noPhoto" : "xxx")+"] -> "+xView.toString());
      ((Activity) theView.getContext()).runOnUiThread(this);
    }

    public void run() {
      theView.setImageBitmap(theMap);
    }
  }

  class PhotoLoadTask {
    public ImageView theView;
	public CGPContact theContact;

	public PhotoLoadTask(CGPContact contact, ImageView view) {
	  theView = view;
	  theContact = contact;
      // Dereferences contact for logging, so a null contact throws here.
      DebugLog.info("PhotoLoader: Contact["+contact.getPk()+"] -> "+view.toString());
	}
  }


  /**
   * The thread that creates it needs a Looper for its Handler. When it runs it clears the tag so
   * the next load creates a fresh one, fetches the photo on that thread and caches only non-null
   * results.
   */
  class BitmapDisplay implements Runnable {

    private ImageView theView;
    private CGPContact theContact = null;

    public BitmapDisplay(ImageView xView) {
      theView = xView;
      /** Posts this BitmapDisplay to the message queue of the current thread. */
      new Handler().post(this);
    }
    
    public void setContact(CGPContact xContact) {
      theContact = xContact;
      DebugLog.info("PhotoLoader: Contact["+(theContact==null?0:theContact.getPk())+"] scheduled -> top="+theView.getTop()+" "+theView.toString());
    }

    public void run() {
      Bitmap theMap = null;
      DebugLog.info("PhotoLoader: Contact["+(theContact==null?0:theContact.getPk())+"] delayed -> top="+theView.getTop()+" "+theView.toString());
      theView.setTag(null);
      if (theContact==null)
    	  theMap = null;
      else
    	  theMap = theContact.getPhoto(CGPContact.ImageSize);
      if (theMap != null)
        putIntoCache(theMap, theContact.getPk());
      theView.setImageBitmap(theMap != null ? theMap : stubNoPhoto);
    }
  }

  /**
   * Concurrent queue of tasks for the worker, consumed in insertion order.
   */
  private Queue<PhotoLoadTask> queue = new ConcurrentLinkedQueue<PhotoLoadTask>();

  /**
   * Polls the queue under this object's monitor and otherwise waits, so a producer must call
   * notify on this PhotoLoader after adding a task. An interrupt, whether seen by
   * Thread.interrupted or thrown from wait, ends the loop.
   */
  public void run() {
    DebugLog.info("photo loader queue processor started");
    try {
      while (true) {
        PhotoLoadTask theTask = null;
        synchronized (this) {
          while (!Thread.interrupted()) {
            theTask = queue.poll();
            if (theTask != null)
              break;
            wait();
          }
        }
        if (theTask == null)
          break;
        // Photos fetched here are not put into the cache; a missing photo becomes the no-photo
        // stub.
        Bitmap theMap = theTask.theContact.getPhoto(CGPContact.ImageSize);
	    if (theMap==null)
	    	theMap = stubNoPhoto;
	    new BitmapApplier(theMap, theTask.theView);
      }
    } catch (InterruptedException e) {
    }
    DebugLog.info("photo loader queue processor finished");
  }
}
