/*
 * Static helpers that style views and draw Google Maps marker icons. The marker methods size a new
 * ARGB bitmap from the ic_stop drawable and paint filled circles with a white 2-pixel outline,
 * using colors from the Configuration singleton. They wrap the result in a BitmapDescriptor,
 * recycle the bitmaps, and store descriptors in static maps that are created lazily and last for
 * the process. The single-color stop, favorite and bus caches hold two descriptors per key: index
 * 0 for unselected and index 1 for selected. The file also reads a URL body into a string and
 * caches Typefaces loaded from assets, which the cluster icon and the setTypeface overloads reuse.
 */
package com.eltedex.rtpi.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.eltedex.rtpi.R;
import com.eltedex.rtpi.model.Configuration;
import com.eltedex.rtpi.view.ImageElementView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Util {
	public static final String TF_ROBOTO = "roboto-regular.ttf";

	/**
	 * A StateListDrawable uses the first entry whose states all match. Pressed and activated, both
	 * in the list-selected color, therefore win over enabled, which uses the screen background,
	 * and the empty state set at the end catches anything left. The annotations silence lint for
	 * the pre-Jelly Bean branch, where setBackground does not exist and the deprecated
	 * setBackgroundDrawable is called instead.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setListElementBackground(View view){
		Drawable listSelectedColor = new ColorDrawable(Configuration.getInstance().getListSelectedColor());
		Drawable listPressedColor = new ColorDrawable(Configuration.getInstance().getListSelectedColor());
		Drawable mainBackgroundColor = new ColorDrawable(Configuration.getInstance().getScreenBackgroundColor()); 
		Drawable dividerColor = new ColorDrawable(0xFFFAFAFA); 

		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, listSelectedColor);
		background.addState(new int[] {android.R.attr.state_activated}, listPressedColor);
		background.addState(new int[] {android.R.attr.state_enabled}, mainBackgroundColor);
		background.addState(new int[] {-android.R.attr.state_enabled}, dividerColor);
		background.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_pressed}, dividerColor);
		background.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_activated}, dividerColor);
		background.addState(new int[0], dividerColor);
		// When the state changes, the outgoing drawable fades out over 300 ms, so releasing a
		// press eases back to the resting color.
		background.setExitFadeDuration(300);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * Passes the same mode and color pair to each element in order. An empty varargs array does
	 * nothing, and a null element throws NullPointerException.
	 */
	public static void setColorFilter(int normalColor, int pressedColor, Mode mode, ImageElementView ... imageElements) {
		for(int i = 0; i < imageElements.length; i++)
			imageElements[i].setColorFilter(mode, normalColor, pressedColor);
	}

	/**
	 * Drawer rows get only a pressed highlight. Every other state falls to the empty-set entry,
	 * which is transparent, so the drawer's own background shows through.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setLeftDrawerElementBackground(View view){
		Drawable listSelectedColor = new ColorDrawable(Configuration.getInstance().getListSelectedColor());
		// A transparent background, so only the pressed state is visible.
		Drawable mainBackgroundColor = new ColorDrawable(Color.TRANSPARENT);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, listSelectedColor);
		background.addState(new int[0], mainBackgroundColor);
		background.setExitFadeDuration(300);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	/**
	 * Single-color stop icons, keyed by the raw first color, which is 0 when the stop has none.
	 * Keys 0 and the default stop color are separate entries even though they render alike.
	 */
	private static HashMap<Integer, ArrayList<BitmapDescriptor>> mStopIcons; 
	/**
	 * With zero or one color, the icon pair is built once from getStopBitmaps and cached. With two
	 * or more colors, the icon is redrawn on every call and never cached: the first color fills
	 * the base circle and the others are painted over it as pie slices.
	 */
	public static BitmapDescriptor getStopIcon(Resources res, List<Integer> stopColors, boolean isSelected) {

		if( mStopIcons == null )
			mStopIcons = new HashMap<Integer, ArrayList<BitmapDescriptor>>();

		Bitmap stopIcon;
		Bitmap[] cachedStopBitmaps;

		int colorCount = stopColors.size();
		if (colorCount < 2) {

			int stopColor = colorCount == 0 ? 0 : stopColors.get(0);

			if (mStopIcons.containsKey(stopColor))
				return mStopIcons.get(stopColor).get(isSelected ? 1 : 0);

			cachedStopBitmaps = getStopBitmaps(res, stopColor);

			ArrayList<BitmapDescriptor> stopIcons = new ArrayList<BitmapDescriptor>(2);

			BitmapDescriptor bm;

			// Slot 1 holds the larger circle and is used for selected, slot 2 the smaller one for
			// unselected. The list order below matches the isSelected ? 1 : 0 lookup.
			bm = BitmapDescriptorFactory.fromBitmap(cachedStopBitmaps[1]);
			BitmapDescriptor sa = BitmapDescriptorFactory.fromBitmap(cachedStopBitmaps[2]);

			stopIcons.add(sa);
			stopIcons.add(bm);
			
			//release bitmaps
			cachedStopBitmaps[0].recycle();
			cachedStopBitmaps[1].recycle();
			cachedStopBitmaps[2].recycle();

			// The pair is stored only after building, so a later call with the same color returns
			// it without decoding anything.
			mStopIcons.put(stopColor, stopIcons);

			return isSelected ? bm : sa;

		} else {

			BitmapDescriptor bm;
			cachedStopBitmaps = getStopBitmaps(res, stopColors.get(0));

			if (isSelected) {
				cachedStopBitmaps[2].recycle();
				stopIcon = cachedStopBitmaps[1];
			} else {
				cachedStopBitmaps[1].recycle();
				stopIcon = cachedStopBitmaps[2];
			}

			// Integer division splits the circle into slices: 3 colors give 120 degrees, 7 give
			// 51. The first color gets no arc, because startAngle is advanced before each draw.
			// With 3 colors the arcs run from 210 to 330 and from 330 to 450, measured clockwise
			// from 3 o'clock. The 90 to 210 sector keeps the base circle's first color, and with 7
			// colors the base keeps 54 degrees.
			float degreesPerSlice = 360 / colorCount;
			float startAngle = 90;

			Canvas cv = new Canvas(stopIcon);
			Paint paint = new Paint();
			Paint stroke = new Paint();
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(2.0f);
			stroke.setColor(0xFFFFFFFF);
			stroke.setAntiAlias(true);		

			// The radius matches the circle getStopBitmaps drew on the chosen bitmap, so the pie
			// covers it exactly. For a 60-pixel icon the radius is 20, giving a box from 10 to 50,
			// or 12, giving a box from 18 to 42.
			float width = isSelected ? stopIcon.getWidth()*2/6 : stopIcon.getWidth()/5;
			float left = (stopIcon.getWidth() /2) - width;
			float top = (stopIcon.getHeight()/2) - width;
			float right = (stopIcon.getWidth() /2) + width;
			float bottom = (stopIcon.getHeight()/2) + width;

			int color;
			for( int i = 1; i < colorCount; i++ ) {

				color = stopColors.get(i);	
				// A color of 0 means no color and is replaced by the configured default. The OR
				// with 0xFF000000 forces full alpha, so colors given without an alpha byte still
				// draw opaque.
				if( color == 0 ) {
					color = Configuration.getInstance().getDefaultStopColor();
				}
				paint.setColor(0xFF000000 | color);
				RectF rect = new RectF(left, top, right, bottom);
	
				startAngle += degreesPerSlice;

				cv.drawArc(rect, startAngle, degreesPerSlice, true, paint);

			}

			// The outline is drawn last so it sits over the slice edges.
			cv.drawCircle( stopIcon.getWidth() / 2, stopIcon.getHeight() / 2, width, stroke );
			
			bm = BitmapDescriptorFactory.fromBitmap(stopIcon);
			stopIcon.recycle();
			
			return bm;

		}
	}

	/**
	 * Keyed by the first color only, so stops that share a first color share icons even when their
	 * other colors differ.
	 */
	private static HashMap<Integer, ArrayList<BitmapDescriptor>> mFavoriteStopIcons; 
	/**
	 * The unselected icon is a circle of radius width/4 with the heart at 40% scale. The selected
	 * icon is a circle of radius width*2/5 with the heart at 70%. The ic_stop decode supplies only
	 * the marker size.
	 */
	public static BitmapDescriptor getFavoriteStopIcon(Resources res, List<Integer> stopColors, boolean isSelected) {

		if( mFavoriteStopIcons == null )
			mFavoriteStopIcons = new HashMap<Integer, ArrayList<BitmapDescriptor>>();

		int stopColor = stopColors.size() == 0 ? 0 : stopColors.get(0);

		if (mFavoriteStopIcons.containsKey(stopColor))
			return mFavoriteStopIcons.get(stopColor).get(isSelected ? 1 : 0);

		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.ic_stop);
		Bitmap flag = BitmapFactory.decodeResource(res, R.drawable.ic_heart_filled);

		Bitmap marker = Bitmap.createBitmap( bm.getWidth(), bm.getHeight(),Bitmap.Config.ARGB_8888 );
		Canvas cv = new Canvas( marker );
		cv.drawColor( Color.TRANSPARENT);

		Paint paint = new Paint();
		paint.setColor(0xFF000000 | (stopColor == 0 ? Configuration.getInstance().getDefaultStopColor(): stopColor) );
		Paint stroke = new Paint();
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2.0f);
		stroke.setColor(0xFFFFFFFF);
		stroke.setAntiAlias(true);
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()/4, paint );
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()/4, stroke );

		Matrix matrix=new Matrix();
		matrix.postScale(0.4f, 0.4f, marker.getWidth()/2, marker.getWidth()/2);
		cv.setMatrix(matrix);

		Paint iconPaint = new Paint();
		iconPaint.setAntiAlias(true);
		iconPaint.setFilterBitmap(true);
		iconPaint.setDither(true);
		// SRC_IN keeps the heart's alpha but replaces its color with opaque white.
		ColorFilter filter = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
		iconPaint.setColorFilter(filter);
		cv.drawBitmap( flag , 0, 0, iconPaint );

		// Snapshot of the small version, taken before the same bitmap is redrawn as the selected
		// icon.
		Bitmap bm_S = Bitmap.createBitmap(marker);

		// A new Canvas starts with an identity matrix, which drops the 0.4 scale. drawColor with
		// transparent in the default blend mode changes no pixels, so the larger circle is painted
		// over the smaller one.
		cv = new Canvas( marker );
		cv.drawColor( Color.TRANSPARENT);

		paint.setColor(0xFF000000 | (stopColor == 0 ? Configuration.getInstance().getDefaultStopColor(): stopColor) );


		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()*2/5, paint );
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()*2/5, stroke );

		matrix=new Matrix();
		matrix.postScale(0.7f, 0.7f, marker.getWidth()/2, marker.getWidth()/2);
		cv.setMatrix(matrix);

		cv.drawBitmap( flag , 0, 0, iconPaint );




		ArrayList<BitmapDescriptor> stopIcons = new ArrayList<BitmapDescriptor>(2);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(marker);
		BitmapDescriptor icon_S = BitmapDescriptorFactory.fromBitmap(bm_S);

		stopIcons.add(icon_S);
		stopIcons.add(icon);

		bm.recycle();
		bm_S.recycle();
		marker.recycle();
		
		mFavoriteStopIcons.put(stopColor, stopIcons);
		return isSelected ? icon : icon_S;
	}


	/**
	 * Returns three bitmaps. Slot 0 is the decoded ic_stop drawable, used only for its size. Slot
	 * 1 is a marker with a circle of radius width*2/6. Slot 2 is a snapshot of that marker taken
	 * while it held the smaller width/5 circle. For a 60-pixel drawable the radii are 20 and 12.
	 * The caller receives all three bitmaps and is responsible for recycling them.
	 */
	private static Bitmap[] getStopBitmaps(Resources res, int stopColor) {

		Bitmap[] ret = new Bitmap[3];

		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.ic_stop);

		ret[0] = bm;

		Bitmap marker = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(marker);
		cv.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint();
		paint.setColor(0xFF000000 | (stopColor == 0 ? Configuration.getInstance().getDefaultStopColor(): stopColor) );

		Paint stroke = new Paint();
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2.0f);
		stroke.setColor(0xFFFFFFFF);
		stroke.setAntiAlias(true);
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()/5, paint );
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()/5, stroke );


		ret[1] = marker;

		Bitmap bm_S = Bitmap.createBitmap(marker);

		cv = new Canvas( marker );
		cv.drawColor( Color.TRANSPARENT);	
		paint.setColor(0xFF000000 | (stopColor == 0 ? Configuration.getInstance().getDefaultStopColor(): stopColor) );

		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()*2/6, paint );
		cv.drawCircle( marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth()*2/6, stroke );

		ret[2] = bm_S;

		return ret;

	}

	/**
	 * Keyed by the count bucket computed in getStopClusterIcon, not by count or color.
	 */
	private static HashMap<Integer, BitmapDescriptor> mClusterIcons;
	/**
	 * Counts are grouped into buckets and then shifted down by 2. Counts 1 to 5 become -1 to 3 and
	 * keep their own label; 6 to 10 become 4 ("5+"), 11 to 50 become 5 ("10+"), and above 50
	 * become 6 ("50+"). For example, 37 becomes 7, then 5, labeled "10+". A count of 3 becomes 1,
	 * and num + 2 turns it back into the label "3".
	 */
	public static BitmapDescriptor getStopClusterIcon(Context context, int num) {

		Typeface typeface = getTypeface(context, TF_ROBOTO);
		Resources res = context.getResources();

		if( mClusterIcons == null )
			mClusterIcons = new HashMap<Integer, BitmapDescriptor>();

		if( num > 50 )
			num = 8; 
		else if( num > 10 )
			num = 7; 
		else if( num > 5 )
			num = 6;

		num -= 2;

		if( mClusterIcons.containsKey(num) )
			return mClusterIcons.get(num);

		// inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so the marker
		// matches ic_stop's size cheaply.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(res, R.drawable.ic_stop, opts);
		Bitmap marker = Bitmap.createBitmap( opts.outWidth, opts.outHeight,Bitmap.Config.ARGB_8888 );
		Canvas cv = new Canvas( marker );
		cv.drawColor( Color.TRANSPARENT);

		Paint paint = new Paint();
		paint.setColor(0xFF000000 | Configuration.getInstance().getClusterColor() );

		Paint stroke = new Paint();
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setStrokeWidth(2.0f);
		stroke.setColor(0xFFFFFFFF);
		stroke.setAntiAlias(true);

		cv.drawCircle(marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth() / 3, paint);
		cv.drawCircle(marker.getWidth() / 2, marker.getHeight() / 2, marker.getWidth() / 3, stroke);

		Paint tx = new Paint();
		tx.setAntiAlias(true);
		tx.setTextAlign(Align.CENTER);
		tx.setTypeface(typeface);
		// Buckets below 5, up to "5+", use a third of the width; the wider "10+" and "50+" labels
		// use a quarter.
		tx.setTextSize(num < 5 ? marker.getWidth() / 3 : marker.getWidth() / 4);
		tx.setColor(0xFFFFFFFF);
		
		String numName = (num == 6 ? "50+" : num == 5 ? "10+" : num == 4 ? "5+" : num + 2) + "";
		Rect bounds = new Rect();
		// The height is measured on the fixed string "10", so all labels share one baseline.
		// Placing the baseline at (height + textHeight)/2 roughly centers the digits: a 60-pixel
		// marker with 14-pixel digits gets a baseline of 37.
		tx.getTextBounds("10",0,2,bounds);
		int bHeight = bounds.bottom-bounds.top;
		cv.drawText(numName, marker.getWidth() / 2, (marker.getHeight() + bHeight)/2, tx);

		BitmapDescriptor bmd = BitmapDescriptorFactory.fromBitmap(marker);
		marker.recycle();
		mClusterIcons.put(num, bmd);
		return bmd;
	}

	/**
	 * Keyed by the current list-selected color, so changing that color builds a new pair instead
	 * of reusing the old one.
	 */
	private static HashMap<Integer, ArrayList<BitmapDescriptor>> mBusIcons;
	public static BitmapDescriptor getBusIcon(Resources res, boolean isSelected ) {

		if( mBusIcons == null )
			mBusIcons = new HashMap<Integer, ArrayList<BitmapDescriptor>>();

		int color = Configuration.getInstance().getListSelectedColor();

		if( mBusIcons.containsKey(color) )
			return mBusIcons.get(color).get(isSelected ? 1 : 0);

		Bitmap arrow = BitmapFactory.decodeResource(res, R.drawable.ic_tracking_arrow);
		// The larger-circle marker serves as the backdrop. The arrow is drawn over it, scaled to
		// 60% about the center.
		Bitmap stop = getStopBitmaps(res, color)[1];

		Bitmap marker = Bitmap.createBitmap( stop.getWidth(), stop.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas( marker );
		cv.drawColor(Color.TRANSPARENT);

		cv.drawBitmap(stop,0,0,null);
		Matrix m = new Matrix();
		m.preScale(0.6f,0.6f, stop.getWidth()/2, stop.getHeight()/2);

		cv.drawBitmap(arrow, m, null);

		// Both list entries come from the same marker and the same shadow color.
		Bitmap _marker = BitmapUtils.applyShadow(marker, res.getColor(R.color.gray));
		Bitmap _marker_S = BitmapUtils.applyShadow(marker, res.getColor(R.color.gray));

		ArrayList<BitmapDescriptor> busIcon = new ArrayList<BitmapDescriptor>(2);
		busIcon.add(BitmapDescriptorFactory.fromBitmap(_marker));
		busIcon.add(BitmapDescriptorFactory.fromBitmap(_marker_S));

		stop.recycle();
		_marker.recycle();
		_marker_S.recycle();
		
		mBusIcons.put(color, busIcon);

		return isSelected ?  busIcon.get(1) : busIcon.get(0);
	}

	/**
	 * Makes a blocking GET, so on Android it must run off the main thread. readLine drops line
	 * terminators, so lines are joined without separators, and text is decoded with the default
	 * charset. An exception inside the try is printed and swallowed, and the empty string is
	 * returned, since data is set only after the whole body is read. Only an IOException from
	 * close in the finally block reaches the caller.
	 */
	public static String downloadUrl(String strUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;

		try{
			URL url = new URL(strUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuilder sb  = new StringBuilder();
			String line;

			while( ( line = br.readLine()) != null){
				sb.append(line);
			}
			data = sb.toString();
			br.close();

		} catch(Exception e){
			e.printStackTrace();
		} finally{
			if (iStream != null)
				iStream.close();
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return data;

	}

	/**
	 * Fonts keyed by asset file name, so each font is read from assets once per process.
	 */
	private static HashMap<String, Typeface> typefaceHashMap = new HashMap<String, Typeface>();

	public static Typeface getTypeface(Context context, String fontName) {
		if (!typefaceHashMap.containsKey(fontName)) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(),
					fontName);
			typefaceHashMap.put(fontName, tf);
		}
		return typefaceHashMap.get(fontName);
	}

	/**
	 * The loop breaks rather than skips: at the first null or non-TextView argument, that view and
	 * all later ones are left unchanged. Buttons and EditTexts qualify because they extend
	 * TextView.
	 */
	public static void setTypeface(Context context, String fontName, View... views) {
		for (View v : views) {
			if (v == null || !(v instanceof TextView))
				break;
			Typeface tf = getTypeface(context, fontName);
			((TextView) v).setTypeface(tf);
		}
	}

	/**
	 * Same as the overload above, but also passes a style such as Typeface.BOLD to
	 * TextView.setTypeface.
	 */
	public static void setTypeface(Context context, String fontName, int style, View... views) {
		for (View v : views) {
			if (v == null || !(v instanceof TextView))
				break;
			Typeface tf = getTypeface(context, fontName);
			((TextView) v).setTypeface(tf, style);
		}
	}

	/**
	 * Each call to the single-view overload carries one view. An id that is not found yields null,
	 * which ends only that call, so the remaining ids are still styled.
	 */
	public static void setTypeface(View parent, String fontName, int... ids) {
		if (parent == null)
			return;
		Context context = parent.getContext();
		for (int i : ids) {
			setTypeface(context, fontName, parent.findViewById(i));
		}
	}

}
