/*
 * Shows this month's programme schedule as a list read from the SQLite store, with image zoom,
 * sharing and deletion on each row. onCreate starts LoadTask before any view exists; the task
 * fills the static mSchedList off the main thread and then sets the adapter, while onViewCreated
 * sets the adapter itself whenever a rebuilt view finds the list already loaded.
 * ScheduleListAdapter picks one of two row layouts by whether the programme time has passed, and
 * wires each row's image, share button and tap. zoomImageFromThumb grows a row's image from its
 * thumbnail to the container and shrinks it back on tap, sharing mCurrentAnimator so a new
 * animation first cancels a running one.
 */
package org.galrinor.apps.dclmlive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixrofen.apps.db.ProgScheduleModel;
import com.ixrofen.apps.db.SwSqliteDb;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleFrag extends ListFragment {
	/**
	 * Set to this fragment in onCreateView and stored in the bundle under "savedFrag" by
	 * onSaveInstanceState.
	 */
	Fragment fragment = null;

	public static ScheduleFrag newInstance() {
		return new ScheduleFrag();
	}

	/**
	 * The zoom animation now running, or null; every start cancels it first, and the end and
	 * cancel listeners reset it to null.
	 */
	private Animator mCurrentAnimator;
	/**
	 * Read from the platform short animation time in onCreateView; it stays 0 until then.
	 */
	private int mShortAnimationDuration;

	private ListView scheduleList;
	/**
	 * Static, so it outlives views and instances; LoadTask replaces it whole, and the adapter
	 * keeps this same list object, so rows removed by delProg are gone from it too.
	 */
	private static List<ProgScheduleModel> mSchedList = new ArrayList<ProgScheduleModel>();
	SwSqliteDb scSql;
	ClassUtils cls;
	/**
	 * Created in onCreate; onDestroyView reads its dialog, so it must exist before any view is
	 * destroyed.
	 */
	private LoadTask loadTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedState) {
		View v = inflater.inflate(R.layout.blocked_calls_layout, group, false);
		Fabric.with(getActivity(), new Crashlytics());
		scheduleList = v.findViewById(android.R.id.list);
		scSql = SwSqliteDb.getInstance(getActivity());
		cls = new ClassUtils(getActivity());

		// The "MMM, yyyy" pattern in US locale gives an abbreviated English month name, a comma
		// and the four-digit year, shown after the bs string in the header.
		String sd = new SimpleDateFormat("MMM, yyyy", Locale.US)
				.format(new Date());
		TextView monthSD = v.findViewById(R.id.mTi);
		monthSD.setText(getActivity().getString(R.string.bs) + " " + sd);

		fragment = this;
		mShortAnimationDuration = v.getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		return v;
	}

	@Override
	public void onCreate(Bundle savedState) {
		// The load runs once per instance: with setRetainInstance(true) a retained fragment skips
		// onCreate when its activity is rebuilt, so the list is not read again.
		loadTask = new LoadTask();
		loadTask.execute();
		super.onCreate(savedState);
		setRetainInstance(true);
	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {
		protected ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An indeterminate progress dialog with empty title and message stays up until
			// onPostExecute cancels it or onDestroyView dismisses it.
			dialog = ProgressDialog.show(getActivity(), "", "", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread and swaps in a new list; nothing reads it as adapter data
			// until onPostExecute or a later onViewCreated.
			mSchedList = SwSqliteDb.getInstance(getActivity()).getProgSched();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A screen left while loading shows nothing; its dialog was closed with its view, and
			// a view built later takes the list in onViewCreated.
			if (!isAdded()) return;
			// With no rows, only a toast is shown and no adapter is set.
			if (mSchedList.isEmpty()) {
				Toast.makeText(getActivity(), "No Result Found",
						Toast.LENGTH_LONG).show();
			} else {
				setListAdapter(new ScheduleListAdapter(getActivity(), mSchedList));
			}
			dialog.cancel();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// An empty list leaves the adapter to LoadTask's onPostExecute; a list already loaded is
		// shown at once, as when the view is rebuilt after rotation.
		if (!mSchedList.isEmpty()) {
			setListAdapter(new ScheduleListAdapter(getActivity(), mSchedList));
		}
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		// The loading dialog belongs to the screen being left, so it closes with this view.
		if (loadTask.dialog != null) loadTask.dialog.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Any exception here, including one from super, is caught and logged through cls, and
			// the rest of the method is skipped.
			getActivity().getFragmentManager().putFragment(outState,
					"savedFrag", fragment);
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			cls.showLog(e);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Expanded image bounds are derived from the thumbnail's visible rectangle and the
	 * container's, so both animations run in the container's coordinates.
	 */
	private void zoomImageFromThumb(final View thumbView, String progImgUri) {
		// Two animator sets driving the same view would fight over its position and scale.
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		final ImageView expandedImageView = getView().findViewById(
				R.id.mExpImg);
		Picasso.with(getActivity()).load(progImgUri).into(expandedImageView);

		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		// Both rectangles start in screen coordinates; subtracting the container's offset makes
		// them relative to the container, the frame View.X and View.Y use for the expanded image.
		thumbView.getGlobalVisibleRect(startBounds);
		getView().findViewById(R.id.container).getGlobalVisibleRect(finalBounds,
				globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		float startScale;
		// The start rectangle is stretched to the final aspect ratio so scaling stays uniform. For
		// a 100x100 thumbnail and a 400x200 container, 2 > 1, so startScale = 100/200 = 0.5,
		// startWidth = 0.5 * 400 = 200, deltaWidth = (200 - 100) / 2 = 50, and the start rectangle
		// widens 50 on each side to 200x100.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		// The thumbnail is hidden while the expanded copy covers it and made visible again when
		// the zoom-out ends or is cancelled.
		thumbView.setAlpha(0f);
		expandedImageView.setVisibility(View.VISIBLE);

		// Scaling about the top-left corner keeps the image's corner on the animated X and Y.
		expandedImageView.setPivotX(0f);
		expandedImageView.setPivotY(0f);

		AnimatorSet set = new AnimatorSet();
		// Position and scale run together, from the start corner and startScale to the final
		// corner and scale 1.
		set.play(
				ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left,
						finalBounds.left))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
						startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X,
						startScale, 1f))
				.with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y,
						startScale, 1f));
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		mCurrentAnimator = set;
		// A tap on the expanded image runs the same four properties back to the start bounds and
		// startScale this call captured; on end or cancel the thumbnail returns and the expanded
		// image is removed from layout.
		expandedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCurrentAnimator != null) {
					mCurrentAnimator.cancel();
				}
				AnimatorSet set = new AnimatorSet();
				set.play(
						ObjectAnimator.ofFloat(expandedImageView, View.X,
								startBounds.left))
						.with(ObjectAnimator.ofFloat(expandedImageView, View.Y,
								startBounds.top))
						.with(ObjectAnimator.ofFloat(expandedImageView,
								View.SCALE_X, startScale))
						.with(ObjectAnimator.ofFloat(expandedImageView,
								View.SCALE_Y, startScale));
				set.setDuration(mShortAnimationDuration);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						expandedImageView.setVisibility(View.GONE);
						mCurrentAnimator = null;
					}
				});
				set.start();
				mCurrentAnimator = set;
			}
		});

	}

	/**
	 * Binds each ProgScheduleModel to a row, building dialogs and listeners anew on every bind.
	 */
	private class ScheduleListAdapter extends BaseAdapter {

		private Context mContext;
		private List<ProgScheduleModel> mProgList;
		SwSqliteDb sql;
		ClassUtils cls;
		GrandActivity ga;
		LayoutInflater inflater;

		public ScheduleListAdapter(Context context, List<ProgScheduleModel> list) {
			mContext = context;
			mProgList = list;
			sql = SwSqliteDb.getInstance(mContext);
			cls = new ClassUtils(mContext);
			ga = (GrandActivity) mContext;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mProgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as its id; a null entry gets -1.
			if (mProgList.get(position) != null) {
				return position;
			}
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the two values getItemViewType returns, so a recycled row always comes from
			// the same layout as the row it will show.
			return 2;
		}

		/** 0 for an upcoming programme, 1 for a past one or an unparsable date. */
		@Override
		public int getItemViewType(int position) {
			try {
				ProgScheduleModel ps = (ProgScheduleModel) getItem(position);
				// Parsing succeeds only if cls.getDate, with true, returns text in the 12-hour
				// "yyyy-MM-dd hh:mm a" form; the time is compared with the clock at each call, so
				// a row can change type as time passes.
				Date prog = new SimpleDateFormat("yyyy-MM-dd hh:mm a",Locale.UK).parse(cls
						.getDate(ps.getpDate() + " " + ps.getpTime(), true));
				Date now = new Date();
				if (now.after(prog)) {
					return 1;
				} else {
					return 0;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		public View getView(final int position, View itemView,
				ViewGroup parentView) {
			final ProgScheduleModel scr = (ProgScheduleModel) getItem(position);
			ViewHolderItems viewHolder;
			int type = getItemViewType(position);

			// A new row gets the layout for its type and a holder with its child views; a recycled
			// row takes the holder from its tag.
			if (itemView == null) {
				if (type == 0) {
					itemView = inflater.inflate(R.layout.list_pattern_sd,
							parentView, false);
				} else if (type == 1) {
					itemView = inflater.inflate(R.layout.list_pattern_sd_nsh,
							parentView, false);
				}
				viewHolder = new ViewHolderItems();
				viewHolder.mprog = itemView.findViewById(R.id.mProg);
				viewHolder.mDateDay = itemView.findViewById(R.id.mDateDay);
				viewHolder.mDateMth = itemView.findViewById(R.id.mDateMth);
				viewHolder.mTime = itemView.findViewById(R.id.mTime);
				viewHolder.mTimeL = itemView.findViewById(R.id.mTimeL);
				viewHolder.shareBut = itemView.findViewById(R.id.shareBut);
				viewHolder.mProgTag = itemView.findViewById(R.id.mProgTag);
				viewHolder.mProgImgUri = itemView.findViewById(R.id.mProgImgUrl);

				// Registers the share button for the activity's context menu once, when the row is
				// first built.
				ga.registerForContextMenu(viewHolder.shareBut);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItems) itemView.getTag();
			}

			Date startDate = null;
			try {
				startDate = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.UK)
						.parse(cls.getDate(
								scr.getpDate() + " " + scr.getpTime(), true));
			} catch (ParseException e1) {
				cls.showLog(e1.toString());
				try {
					startDate = new SimpleDateFormat("yyyy-MM-dd hh:mm a",
							Locale.UK).parse(cls.getDate(
							scr.getpDate() + " " + scr.getpTime(), true));
				} catch (ParseException e2) {
					e2.printStackTrace();
				}
			}

			// Runs on every bind, before the day and month getters are read below.
			scr.procDate(scr.getpDate());
			viewHolder.mprog.setText(scr.getpName());
			viewHolder.mTime.setText(scr.getpTime() + " [GMT] ");
			// The false form of cls.getDate is the display date shown in mTimeL.
			final String progDate = cls.getDate(
					scr.getpDate() + " " + scr.getpTime(), false);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 and is passed to cls.getDays as is.
			// A date and time that did not parse leave startDate null; the row then shows no weekday.
			Calendar cal = Calendar.getInstance(Locale.getDefault());

			if (startDate != null) cal.setTime(startDate);
			viewHolder.mTimeL.setText(startDate == null ? progDate : cls.getDays(cal.get(Calendar.DAY_OF_WEEK))+ ", " + progDate);
			
			viewHolder.mDateDay.setText(scr.getmDateDay());
			viewHolder.mDateMth.setText(scr.getmDateMth());
			viewHolder.mProgTag.setText(scr.getmProgTag());
			loadProgImage(scr.getmProgImgUri(), viewHolder.mProgImgUri);

			// The anonymous listeners below need a final copy of the holder.
			final ViewHolderItems finalViewHolder = viewHolder;
			// Listeners are replaced on every bind, so a recycled row acts on its current
			// programme.
			viewHolder.mProgImgUri.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							zoomImageFromThumb(finalViewHolder.mProgImgUri, scr.getmProgImgUri());
						}
					});

			final String shareDate = cls.getDate(
					scr.getpDate() + " " + scr.getpTime(), false);
			// The builder is kept and a fresh dialog created from it on each share click;
			// "Facebook" is the positive button and "Others" the negative one.
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
					.setTitle("Information")
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton("Facebook",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									BitmapDrawable bitmapDrawable = (BitmapDrawable) finalViewHolder.mProgImgUri.getDrawable();
									bitmapDrawable.getBitmap();
									// Only when the share dialog can show link content is anything
									// shared; otherwise the button does nothing.
									if (ShareDialog.canShow(ShareLinkContent.class)) {
										ShareLinkContent linkContent = new ShareLinkContent.Builder()
												.setContentTitle(scr.getmProgTag())
												.setQuote("Watch Pastor Kumuyi ministers at "
														+ scr.getpName()
														+ " by "
														+ scr.getpTime()
														+ " GMT ("
														+ shareDate + ")")
												.setImageUrl(Uri.parse(scr.getmProgImgUri()))
												.setShareHashtag(new ShareHashtag.Builder()
														.setHashtag("#DCLM_Live,#" + scr.getpName())
														.build())
												.setContentDescription("DCLM Live App connects you to life changing messages of Pastor W.F. Kumuyi. Download @ playstore")
												.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
														+ cls.getAppPackageName()))
												.build();
										// Sharing goes through the activity's shareDialog, so the
										// adapter's context must be a GrandActivity, as the cast
										// in the constructor already demands.
										ga.shareDialog.show(linkContent);
									}
								}
							})
					.setNegativeButton("Others",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The same text as the quote above, passed as plain text to
									// cls.shareDialog.
									String shareBody = "Watch Pastor Kumuyi ministers at "
											+ scr.getpName()
											+ " by "
											+ scr.getpTime()
											+ " GMT ("
											+ shareDate
											+ ")";
									cls.shareDialog(ga, shareBody);
								}
							});

			viewHolder.shareBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					alert.create().show();
				}
			});

			// A row tap offers Delete, Share, which opens the same share dialog as the button, or
			// Cancel.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					new AlertDialog.Builder(mContext)
							.setTitle("Information")
							.setIcon(R.drawable.ic_launcher)
							.setNeutralButton("Cancel", null)
							.setPositiveButton("Delete",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											delProg(scr);
										}
									})
							.setNegativeButton("Share",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											alert.create().show();
										}
									}).create().show();
				}
			});

			return itemView;
		}

		/**
		 * Deletes from the database first; the row leaves the list, with a toast and refresh, only
		 * if the database reports at least one row deleted and the list held the entry.
		 */
		private void delProg(ProgScheduleModel fs) {
			SwSqliteDb s = SwSqliteDb.getInstance(mContext);
			if (s.delSwfBlkTable(fs) > 0 && mProgList.remove(fs)) {
				Toast.makeText(mContext, "Delete Successful", Toast.LENGTH_SHORT)
						.show();
				this.notifyDataSetChanged();
			}
		}

		private void loadProgImage(String link, ImageView imageView) {
			// Shows the launcher icon until the image loads, then fits and centre-crops it to the
			// view.
			Picasso.with(mContext).load(link).placeholder(R.drawable.ic_launcher)
					.fit().centerCrop().into(imageView);
		}

		/**
		 * Caches a row's child views in its tag so a recycled row skips the lookups.
		 */
		class ViewHolderItems {
			private TextView mprog;
			private TextView mDateDay;
			private TextView mDateMth;
			private TextView mTime;
			private TextView mTimeL;
			private ImageView shareBut;
			private TextView mProgTag;
			private ImageView mProgImgUri;
			private ImageView mExpImg;
		}
	}

}
