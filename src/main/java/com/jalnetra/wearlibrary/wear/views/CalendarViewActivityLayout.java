/*
 * Shows a vertically scrolling calendar in a GridView whose cells are computed on demand:
 * MonthCellMapping turns a grid position into a month header, a day, a blank or an unused cell,
 * CalendarListAdapter hands that content to a CellView, and CellView draws it. Every month takes
 * the same fixed number of rows, so positions and dates convert both ways by arithmetic alone.
 * Scrolling feeds the date of the middle visible cell into onScrolled, which updates the floating
 * month label, tells the OnDateChangeListener, and asks the EventsLoadCallback, once per month,
 * for the current, previous and next month. Callers push results back through setMonthEvents and
 * markDay, which fill day-keyed maps that the cells read while drawing. scrollTo and the first
 * layout both go through a posted runnable that selects a date and then scrolls it towards
 * mid-screen.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lays out a side strip, the grid with the month label floating over its top, and another side
 * strip in one horizontal row; onApplyWatchLayout sets the strip widths.
 */
public class CalendarViewActivityLayout extends WearLinearLayout implements AmbientView {
	
	/**
	 * Replaced by every setZoom call, so settings held in it, such as the Sunday colour, return to
	 * their defaults then.
	 */
	private CalendarListAdapter adapter;
	private GridView gridView;

	/**
	 * Set by the grid's first layout, which then posts scrollRunnable once so the view opens at
	 * requestScrollDate.
	 */
	private boolean initialScrolled;
	private TextView currentMonthView;

	/**
	 * Month and year the label currently shows; fireLoadEvents loads around them.
	 */
	private int scrollMonth;
	private int scrollYear;
	private boolean isUserVisibleHint = true;
	/**
	 * Month keys (year * 12 + month) already requested from the callback; never cleared, so each
	 * month is requested at most once for this view.
	 */
	private Set<Integer> loadedMonths = new HashSet<Integer>();
	private EventsLoadCallback eventsLoadCallback;
	/**
	 * Colours from markDay keyed by getDayKey; a colour of 0 reads as no marker.
	 */
	private Map<Long, Integer> dayMarkers = new HashMap<Long, Integer>();
	/**
	 * Event markers per getDayKey day, filled by setMonthEvents and read while drawing cells.
	 */
	private Map<Long, List<EventMarker>> eventsMarkers = new HashMap<Long, List<EventMarker>>();
	private OnDateChangeListener onDateChangeListener;
	private Calendar currentScrollDate;
	/**
	 * Date the next run of scrollRunnable scrolls to; it starts as the current time, so the view
	 * first opens at today.
	 */
	private GregorianCalendar requestScrollDate;
	/**
	 * onScrolled reports date changes before this time or up to 200 ms after it as not user
	 * initiated.
	 */
	private long lastProgramScrollTime;
	private Runnable scrollRunnable;
	private View leftView;
	private View rightView;
	private boolean isAmbient;
	private String selectedDateFormat;
	private OnDateClickListener onDateClickListener;
	
	
	public interface EventsLoadCallback
	{
		public void loadEventMarkers(int year, int month);
	}
	
	public interface OnDateClickListener
	{
		public void onDateClick(GregorianCalendar date);
		public void onDateLongClick(GregorianCalendar date);
	}
	
	public interface OnDateChangeListener
	{
		public void onDateChange(GregorianCalendar date, boolean userInitiated);
	}
	
	/**
	 * Holds one event's data for drawing as a coloured bar; for all-day events end is treated as
	 * exclusive by setMonthEvents and drawCellEventMarkers.
	 */
	public static class EventMarker
	{
		private final boolean allDay;
		private final GregorianCalendar start;
		private final GregorianCalendar end;
		private final int color;
		private final String title;
		private final long id;

		public EventMarker(long id, GregorianCalendar start, GregorianCalendar end, boolean allDay, int color, String title)
		{
			this.id = id;
			this.allDay = allDay;
			this.start = start;
			this.end = end;
			this.color = color;
			this.title = title;
		}
	}
	
	public CalendarViewActivityLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	
	public CalendarViewActivityLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}


	public CalendarViewActivityLayout(Context context)
	{
		super(context);
		
		init();
	}


	private void init()
	{
		setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
		
		gridView = new GridView(getContext())
		{
			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				
				// Paints the strip right of the last column, from numColumns * columnWidth to the
				// full width, in the panel colour or black in ambient mode, so width the columns
				// leave over matches the side strips.
				Paint p = new Paint();
				p.setColor(isAmbient ? Color.BLACK : AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
				p.setStyle(Style.FILL);
				canvas.drawRect(getNumColumns() * getColumnWidth(), 0, getWidth(), getHeight(), p);
			}
			
			@Override
			protected void layoutChildren()
			{
				super.layoutChildren();
				
				// Only the first layout schedules scrollRunnable; later layouts leave the position
				// to the user and to scrollTo.
				if (!initialScrolled)
				{
					initialScrolled = true;
					postDelayed(scrollRunnable, 50);
				}
			}
		};
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalScrollBarEnabled(false);
		// Starts as a week grid: 7 columns, room for 2 events per day, weeks starting on Sunday.
		// currentMonthView is still null here, which setZoom checks for.
		setZoom(7, 2, Calendar.SUNDAY);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				// adapter.getDate returns null for headers and blank cells, so only real days
				// reach the listener.
				if (onDateClickListener!=null)
				{
					GregorianCalendar date = adapter.getDate(position);
					if (date!=null)
						onDateClickListener.onDateClick(date);
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView< ? > parent, View view, int position, long id)
			{
				if (onDateClickListener!=null)
				{
					GregorianCalendar date = adapter.getDate(position);
					if (date!=null)
						onDateClickListener.onDateLongClick(date);
				}
				// Consumes every long press, even with no listener set or on a cell without a
				// date.
				return true;
			}
		});
		
		leftView = new View(getContext());
		leftView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
		rightView = new View(getContext());
		rightView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
		
		currentMonthView = new TextView(getContext());
		currentMonthView.setTextSize(16);
		currentMonthView.setGravity(Gravity.CENTER_HORIZONTAL);
		currentMonthView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
		currentMonthView.setTextColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
		currentMonthView.setTypeface(Typeface.create("sans-serif-condensed-light", Typeface.NORMAL));
		// Placeholder; onScrolled sets the real month once scrolling reports a date.
		currentMonthView.setText("Abc");
		AndroidHelper.setPaddingDp(currentMonthView, 10, 5, 10, 5);

		LinearLayout monthContainer = new LinearLayout(getContext());
		monthContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		monthContainer.addView(currentMonthView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The month label shares the FrameLayout with the grid and sits over its top edge, so it
		// stays fixed while the grid scrolls beneath it.
		FrameLayout gridContainer = new FrameLayout(getContext());
		gridContainer.addView(gridView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gridContainer.addView(monthContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		setOrientation(HORIZONTAL);
		addView(leftView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Weight 1 gives the grid all the width the side strips leave.
		LayoutParams gridContainerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		gridContainerLp.weight = 1;
		addView(gridContainer, gridContainerLp);
		addView(rightView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		requestScrollDate = new GregorianCalendar();
		// One second ahead, so for about the first 1.2 seconds every date change, including those
		// caused by the initial scroll, is reported as not user initiated.
		lastProgramScrollTime = System.currentTimeMillis() + 1000;
		
		scrollRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Does nothing when the requested date is already the reported one.
				// lastProgramScrollTime moves up to now but never back, which keeps the startup
				// window set in init.
				if (requestScrollDate!=null && !requestScrollDate.equals(currentScrollDate))
				{
					lastProgramScrollTime = Math.max(System.currentTimeMillis(), lastProgramScrollTime);
					// Reports the target date before setSelection, so listeners see it at once and
					// the scroll events that follow fall inside the 200 ms programmatic window.
					onScrolled(requestScrollDate);
					gridView.setSelection(adapter.getPositionOfDate(requestScrollDate));
					
					postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// After another 50 ms the list is scrolled back by half of what the
							// screen height leaves beside one cell; for example a height of 320
							// and a cell height of 112 give (320 - 112) / 2 = 104 px.
							int offset = (getFullWatchScreenHeight() - adapter.getCellHeight()) / 2;
							gridView.smoothScrollBy(-offset, 0);
						}
					}, 50);
				}
			}
		};
		
		gridView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			private int lastFirstVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Compares the first visible position with the one seen at the last non-idle
				// state: moving forward closes the drawer's action menu, moving back peeks it. The
				// context must be a WearActivityBase or the cast throws.
				int firstVisibleItem = view.getFirstVisiblePosition();

				if (scrollState != SCROLL_STATE_IDLE)
				{
					if (firstVisibleItem > lastFirstVisibleItem)
						((WearActivityBase)getContext()).getDrawer().closeActionMenu();
					else if (firstVisibleItem < lastFirstVisibleItem)
						((WearActivityBase)getContext()).getDrawer().peekActionMenu();
					
					lastFirstVisibleItem = firstVisibleItem;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				if (visibleItemCount > 0)
				{
					// Takes the cell halfway through the visible range as the shown date, e.g.
					// first item 70 with 42 visible reads position 91. A header or blank cell
					// yields null, which onScrolled ignores.
					GregorianCalendar date = adapter.getDate(firstVisibleItem + visibleItemCount / 2);
					onScrolled(date);
				}
			}
		});
	}
	
	/**
	 * Needs the adapter from setZoom and applies only to that adapter; call again after any later
	 * setZoom.
	 */
	public void setSundayColor(int sundayColor)
	{
		adapter.setSundayColor(sundayColor);
		repaintCells();
	}
	
	public void setIsUserVisibleHint(boolean isUserVisibleHint)
	{
		this.isUserVisibleHint = isUserVisibleHint;
	}
	
	/**
	 * The listener fires only when the date differs from currentScrollDate; the label and event
	 * loading change only when month or year differ from the last shown.
	 */
	private void onScrolled(GregorianCalendar date)
	{
		if (date!=null && !date.equals(currentScrollDate))
		{
			currentScrollDate = date;
			if (onDateChangeListener!=null)
			{
				// Starts from the hint given to setIsUserVisibleHint; while it is false no change
				// counts as user initiated.
				boolean userInitiated = this.isUserVisibleHint;
				
				// if programmatically scrolled, skip user events for a while
				if (System.currentTimeMillis() - lastProgramScrollTime <= 200)
					userInitiated = false;
				
				onDateChangeListener.onDateChange(date, userInitiated);
			}
		}
		
		if (date!=null && (scrollMonth!=date.get(Calendar.MONTH) || scrollYear!=date.get(Calendar.YEAR)))
		{
			scrollMonth = date.get(Calendar.MONTH);
			scrollYear = date.get(Calendar.YEAR);

			// Shows only the short month name within the current year, and month plus two-digit
			// year otherwise, both in the default locale.
			if (scrollYear==new GregorianCalendar().get(Calendar.YEAR))
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
				currentMonthView.setText(dateFormat.format(date.getTime()));
			}
			else
			{
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yy");
				currentMonthView.setText(dateFormat.format(date.getTime()));
			}

			fireLoadEvents();
		}
	}
	
	/**
	 * Requests the scrolled month and both neighbours; GregorianCalendar.add handles the year
	 * wrap, so January 2025 also requests December 2024 and February 2025.
	 */
	private void fireLoadEvents()
	{
		{
			int loadYear = scrollYear;
			int loadMonth = scrollMonth;
			
			fireLoadEvents(loadYear, loadMonth);
		}

		{
			GregorianCalendar prevMonth = new GregorianCalendar(scrollYear, scrollMonth, 1);
			prevMonth.add(Calendar.MONTH, -1);
			int loadYear = prevMonth.get(Calendar.YEAR);
			int loadMonth = prevMonth.get(Calendar.MONTH);
			
			fireLoadEvents(loadYear, loadMonth);
		}

		{
			GregorianCalendar nextMonth = new GregorianCalendar(scrollYear, scrollMonth, 1);
			nextMonth.add(Calendar.MONTH, 1);
			int loadYear = nextMonth.get(Calendar.YEAR);
			int loadMonth = nextMonth.get(Calendar.MONTH);
			
			fireLoadEvents(loadYear, loadMonth);
		}
	}


	/**
	 * Records a month only when a callback exists, so months passed while none was set can still
	 * be requested later by setEventsLoadCallback or further scrolling.
	 */
	private void fireLoadEvents(int year, int month)
	{
		if (eventsLoadCallback != null)
		{
			int monthOrdinal = getMonthKey(year, month);
			if (!loadedMonths.contains(monthOrdinal))
			{
				loadedMonths.add(monthOrdinal);
				eventsLoadCallback.loadEventMarkers(year, month);
			}
		}
	}

	
	/**
	 * scale is the column count: 7 aligns weeks, 1 gives a list with a long day header, other
	 * values give rows of that many days without weekday alignment. Values below 1 become 1,
	 * negative eventsPerDay becomes 0. A new adapter for 1971 to 2099 replaces the old one; the
	 * event and day-marker maps are kept.
	 */
	public void setZoom(int scale, int eventsPerDay, int weekStartDay)
	{
		if (scale<=0)
			scale = 1;
		if (eventsPerDay<=0)
			eventsPerDay = 0;
		
		adapter = new CalendarListAdapter(1971, 2100, scale, eventsPerDay, weekStartDay);
		gridView.setNumColumns(scale);
		gridView.setAdapter(adapter);
		
		if (currentMonthView!=null)
			currentMonthView.setVisibility(scale==1 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Any pending run is removed first, so only the last request within 50 ms scrolls; a date
	 * equal to the reported one is ignored. date must not be null.
	 */
	public void scrollTo(GregorianCalendar date)
	{
		if (!date.equals(currentScrollDate))
		{
			requestScrollDate = date;
			removeCallbacks(scrollRunnable);
			postDelayed(scrollRunnable, 50);
		}
	}
	
	public Calendar getCurrentDate()
	{
		return currentScrollDate;
	}

	/**
	 * Requests the current, previous and next month at once; months already requested are not
	 * asked again, even by a new callback.
	 */
	public void setEventsLoadCallback(EventsLoadCallback eventsLoadCallback)
	{
		this.eventsLoadCallback = eventsLoadCallback;
		fireLoadEvents();
	}

	public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener)
	{
		this.onDateChangeListener = onDateChangeListener;
	}

	public void setOnDateClickListener(OnDateClickListener onDateClickListener)
	{
		this.onDateClickListener = onDateClickListener;
	}

	/**
	 * Removes 31 keys from day 1 onwards; since getDayKey gives every month 32 slots, these are
	 * exactly days 1 to 31 of that month and no neighbouring month is touched.
	 */
	private void clearDayEvents(int year, int month)
	{
		long firstDay = getDayKey(new GregorianCalendar(year, month, 1));
		for(long day = firstDay; day < firstDay + 31; day++)
			eventsMarkers.remove(day);
	}
	
	/**
	 * Packs a date into year * 384 + month * 32 + day, month 0-based: 5 March 2024 gives 2024 *
	 * 384 + 2 * 32 + 5 = 777285. Keys are unique because a day never exceeds 31, but are not
	 * consecutive across month ends.
	 */
	private static long getDayKey(GregorianCalendar day)
	{
		return day.get(Calendar.YEAR) * 32 * 12 + day.get(Calendar.MONTH) * 32 + day.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Replaces one month's markers. Start and end are cut to midnight of their calendar dates in
	 * the default zone; addEventMarker keeps only days inside year/month, so the list may hold
	 * events reaching into other months.
	 */
	public void setMonthEvents(int year, int month, List<EventMarker> eventMarkers)
	{
		clearDayEvents(year, month);
		for(EventMarker eventMarker : eventMarkers)
		{
			GregorianCalendar currentDay = new GregorianCalendar(eventMarker.start.get(Calendar.YEAR), eventMarker.start.get(Calendar.MONTH), eventMarker.start.get(Calendar.DAY_OF_MONTH));
			GregorianCalendar lastDay = new GregorianCalendar(eventMarker.end.get(Calendar.YEAR), eventMarker.end.get(Calendar.MONTH), eventMarker.end.get(Calendar.DAY_OF_MONTH));
			
			// only spread events of at most 100 days over every day; others mark just their first and last day
			if (lastDay.getTimeInMillis() - currentDay.getTimeInMillis() >= 0 && lastDay.getTimeInMillis() - currentDay.getTimeInMillis() <= 100 * 24 * 60 * 60 * 1000L)
			{
				// The condition makes all-day ends exclusive and timed ends inclusive: an all-day
				// event from 3 to 5 March marks the 3rd and 4th, a timed one from 10:00 on the 3rd
				// to 09:00 on the 5th marks the 3rd, 4th and 5th. The do form always marks the
				// first day.
				do
				{
					addEventMarker(year, month, currentDay, eventMarker);
					
					currentDay.add(Calendar.DAY_OF_MONTH, 1);
				}
				while (currentDay.getTimeInMillis() < lastDay.getTimeInMillis() || (!eventMarker.allDay && currentDay.getTimeInMillis() == lastDay.getTimeInMillis()));
			}
			else
			{
				// Also reached when the end date lies before the start date.
				addEventMarker(year, month, currentDay, eventMarker);
				addEventMarker(year, month, lastDay, eventMarker);
			}
		}

		repaintCells();
	}
	
	/**
	 * Appends in call order, so each day draws its markers in the order of the list given to
	 * setMonthEvents.
	 */
	private void addEventMarker(int year, int month, GregorianCalendar day, EventMarker eventMarker)
	{
		if (year==day.get(Calendar.YEAR) && month==day.get(Calendar.MONTH))
		{
			long dayKey = getDayKey(day);
			List<EventMarker> markers = eventsMarkers.get(dayKey);
			if (markers==null)
				eventsMarkers.put(dayKey, markers = new ArrayList<EventMarker>());
			
			markers.add(eventMarker);
		}
	}
	
	/**
	 * Redraws only attached children; other cells read the maps' new contents when the adapter
	 * binds them again.
	 */
	private void repaintCells()
	{
		for (int i=0; i<gridView.getChildCount(); i++)
			gridView.getChildAt(i).invalidate();
	}
	
	/**
	 * A colour of 0 is read back as no marker, so it clears the day. Markers are not tied to a
	 * month and stay until overwritten.
	 */
	public void markDay(GregorianCalendar date, int color)
	{
		long dayKey = getDayKey(date);
		dayMarkers.put(dayKey, color);

		repaintCells();
	}

	private int getDayMarkerColor(GregorianCalendar day)
	{
		long dayKey = getDayKey(day);
		Integer color = dayMarkers.get(dayKey);
		return color!=null ? color : 0;
	}
	
	private List<EventMarker> getDayEventMarkers(GregorianCalendar day)
	{
		long dayKey = getDayKey(day);
		return eventsMarkers.get(dayKey);
	}
	
	/**
	 * Maps grid positions to cell content and back; getCellCount bounds the positions.
	 */
	private interface CellMapping
	{
		public CellContent getCellContent(int position);
		public int getPositionOfDate(GregorianCalendar date);
		public int getCellCount();
	}

	/**
	 * A day cell with null day is blank padding within a month's rows; a header with null
	 * headerMonth fills the header row's other columns; a cell with neither flag is unused and
	 * measures to height 0.
	 */
	private static class CellContent
	{
		public GregorianCalendar day;

		public boolean isMonthHeader;
		public GregorianCalendar headerMonth;
		public boolean isDay;
		
		public void setDate(GregorianCalendar date)
		{
			this.isDay = true;
			this.day = date;
		}
		
		public void setMonthHeader(GregorianCalendar date)
		{
			this.isMonthHeader = true;
			this.headerMonth = date;
		}
	}
	
	private static int getMonthKey(int year, int month)
	{
		return year * 12 + month;
	}
	
	/**
	 * Gives every month the same block of getRowsPerMonth rows: one header row, then day rows.
	 * With 7 days per row that is 31 / 7 + 2 + 1 = 7 rows, up to 6 weeks; with 1 it is 34 rows.
	 * Rows a month does not need hold unused cells of zero height, so the fixed blocks leave no
	 * visible gaps.
	 */
	private static class MonthCellMapping implements CellMapping
	{
		private final int daysPerRow;
		private final int startYear;
		private final int endYear;
		private final int headerRows;
		private final int weekStartDay;
		// cells of the most recently filled month
		private CellContent[] lastMonthContents = new CellContent[50];
		/**
		 * Key of the month held in lastMonthContents; it starts at 0, which no month from
		 * startYear 1971 on produces, so the first lookup always fills.
		 */
		private int lastMonthOrdinal;
		
		public MonthCellMapping(int startYear, int endYear, int daysPerRow, int weekStartDay)
		{
			this.daysPerRow = daysPerRow;
			this.endYear = endYear;
			this.startYear = startYear;
			this.headerRows = 1;
			this.weekStartDay = weekStartDay;
		}

		@Override
		public CellContent getCellContent(int position)
		{
			// A negative rowInMonth marks the header row. Only column 0 carries the month, which
			// CellView draws across all columns.
			int row = getRow(position);
			
			int rowInMonth = getRowInMonth(row);
			if (rowInMonth<0)
			{
				CellContent result = new CellContent();
				if (getColumn(position)==0)
					result.setMonthHeader(new GregorianCalendar(getYear(row), getMonth(row), 1));
				else
					result.setMonthHeader(null);
				return result;
			}

			fillMonthContents(row);
			
			// Example with 7 columns: position 66 is row 9, column 3; row 9 lies in February of
			// the start year with rowInMonth 9 % 7 - 1 = 1, giving index 1 * 7 + 3 = 10.
			return lastMonthContents[rowInMonth * daysPerRow + getColumn(position)];
		}


		/**
		 * Rebuilds the cache only when a row of another month is asked for. Layout:
		 * getMonthStartDays blanks, one cell per day, blanks to the end of that row, then unused
		 * cells up to the array's 50 slots.
		 */
		private void fillMonthContents(int row)
		{
			int monthOrdinal = getMonthKey(getYear(row), getMonth(row));
			if (lastMonthOrdinal != monthOrdinal)
			{
				lastMonthOrdinal = monthOrdinal;
				
				int month = getMonth(row);
				GregorianCalendar currentDay = new GregorianCalendar(getYear(row), month, 1);

				int position = 0;
				int daysInMonthBegin = getMonthStartDays(currentDay);
				
				for(int i = 0; i < daysInMonthBegin; i++)
				{
					CellContent cell = new CellContent();
					lastMonthContents[position++] = cell;
					cell.setDate(null);
				}
				
				while (position < lastMonthContents.length && currentDay.get(Calendar.MONTH) == month)
				{
					CellContent cell = new CellContent();
					lastMonthContents[position++] = cell;
					cell.setDate(new GregorianCalendar(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DAY_OF_MONTH)));
					
					currentDay.add(Calendar.DAY_OF_MONTH, 1);
				}

				// Rounds up to whole rows: 6 leading blanks and 31 days end at position 37, giving
				// (36 / 7 + 1) * 7 = 42, so 5 blanks follow; a month ending at a row end gets
				// none.
				int daysRowCount = ((position-1)/daysPerRow + 1)*daysPerRow;
				while (position<daysRowCount && position < lastMonthContents.length)
				{
					CellContent cell = new CellContent();
					lastMonthContents[position++] = cell;
					cell.setDate(null);
				}

				while (position<lastMonthContents.length)
				{
					CellContent cell = new CellContent();
					lastMonthContents[position++] = cell;
				}
			}
		}

		@Override
		public int getCellCount()
		{
			// Covers endYear - startYear whole years, so endYear itself is excluded: 1971 to 2100
			// means 1971 to 2099.
			return (endYear - startYear) * 12 * getRowsPerMonth() * daysPerRow;
		}
		
		@Override
		public int getPositionOfDate(GregorianCalendar date)
		{
			// Inverse of getCellContent: whole years and months, the header row, then day - 1
			// cells plus the leading blanks. With 7 columns, 10 February 1971 gives row 0 + 7 + 1
			// = 8 and 8 * 7 + 9 = 65, plus the blanks before the 1st. Dates outside startYear to
			// endYear - 1 fall outside the adapter's range.
			int result = (date.get(Calendar.YEAR) - startYear) * getRowsPerYear() + date.get(Calendar.MONTH) * getRowsPerMonth() + headerRows;
			result = result * daysPerRow + date.get(Calendar.DAY_OF_MONTH) - 1;
			
			result += getMonthStartDays(new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 1));
			return result;
		}

		private int getColumn(int position)
		{
			return position % daysPerRow;
		}
		
		private int getRow(int position)
		{
			return position / daysPerRow;
		}

		private int getYear(int row)
		{
			return startYear + row/getRowsPerYear();
		}

		private int getMonth(int row)
		{
			return getRowInYear(row)/getRowsPerMonth();
		}

		private int getRowInYear(int row)
		{
			return row % getRowsPerYear();
		}
		
		private int getRowInMonth(int row)
		{
			return getRowInYear(row) % getRowsPerMonth() - headerRows;
			
		}

		private int getRowsPerYear()
		{
			return getRowsPerMonth()*12;
		}
		
		private int getRowsPerMonth()
		{
			// A header row plus 31 / daysPerRow + 2 day rows, enough for 31 days with a partial
			// row at each end.
			return 31/daysPerRow + 2 + headerRows;
		}
		
		/**
		 * Only a 7-column grid shifts the 1st to its weekday: (DAY_OF_WEEK - weekStartDay + 7) %
		 * 7, so a Wednesday (4) gives 3 blanks with Sunday (1) first and 2 with Monday (2) first.
		 * Other widths start every month in column 0.
		 */
		private int getMonthStartDays(GregorianCalendar date)
		{
			int result = 0;
			if (daysPerRow==7)
			{
				int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
				result = (dayOfWeek - weekStartDay + 7) % 7;
			}
			return result;
		}

	}
	
	/**
	 * Stores no cells: every getView and getDate asks the mapping, so getCount alone sets the
	 * scroll range.
	 */
	private class CalendarListAdapter extends BaseAdapter
	{
		private final CellMapping mapping;
		private final int itemCount;
		private final int colCount;
		private final int eventsPerDay; 
		private int sundayColor = 0xFFF4511E;
		
		public CalendarListAdapter(int startYear, int endYear, int colCount, int eventsPerDay, int weekStartDay)
		{
			this.colCount = colCount;
			this.eventsPerDay = eventsPerDay; 
			mapping = new MonthCellMapping(startYear, endYear, colCount, weekStartDay);
			itemCount = mapping.getCellCount();
		}
		
		public void setSundayColor(int sundayColor)
		{
			this.sundayColor = sundayColor;
		}
		
		/**
		 * Used by scrollRunnable for centring: (22 + eventsPerDay * 20) dp, e.g. 62 dp at 2 events
		 * per day.
		 */
		public int getCellHeight()
		{
			return (int)((22+eventsPerDay*20)*getResources().getDisplayMetrics().density);
		}
		
		public int getPositionOfDate(GregorianCalendar date)
		{
			return mapping.getPositionOfDate(date);
		}
		
		public GregorianCalendar getDate(int position)
		{
			CellContent cellContent = mapping.getCellContent(position);
			return cellContent.day;
		}
		
		@Override
		public int getCount()
		{
			return itemCount;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Disables blank, header and unused cells so the grid does not treat them as clickable.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return getDate(position)!=null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The cast holds because this adapter creates every child as a CellView.
			CellView cell = (CellView)convertView;
			if (cell==null)
				cell = new CellView(parent.getContext());

			CellContent cellContent = mapping.getCellContent(position);
			cell.setContent(cellContent, colCount, eventsPerDay, sundayColor);

			return cell;
		}
		
	}
	
	private class CellView extends View
	{
		private int eventsPerDay;
		private CellContent content;
		private DateFormat timeFormat;
		private DateFormat dateFormat;
		private int colCount;
		private int sundayColor;
		private float density;
		private Typeface normalTypeface;
		private Typeface boldTypeface;
		
		public CellView(Context context)
		{
			super(context);
			init();
		}
		
		public CellView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}
		
		public CellView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}

		private void init()
		{
			normalTypeface = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
			boldTypeface = Typeface.create("sans-serif-condensed-light", Typeface.BOLD);
			density = getResources().getDisplayMetrics().density;
		}

		/**
		 * requestLayout is needed because height depends on the content kind and eventsPerDay, and
		 * a recycled cell may turn from header to day.
		 */
		public void setContent(CellContent content, int colCount, int eventsPerDay, int sundayColor)
		{
			this.content = content;
			this.colCount = colCount;
			this.eventsPerDay = eventsPerDay;
			this.sundayColor = sundayColor;
			
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// 30 dp for header cells, (30 + eventsPerDay * 20) dp for day and blank cells, 0 for
			// unused cells so a month's spare rows collapse.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			
			if (content.isMonthHeader)
				setMeasuredDimension(width, (int)(30 * getResources().getDisplayMetrics().density));
			else
			if (content.isDay)
				setMeasuredDimension(width, (int)((30+eventsPerDay*20) * getResources().getDisplayMetrics().density));
			else
				setMeasuredDimension(width, 0);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			if (content.isMonthHeader)
			{
				if (content.headerMonth!=null)
					drawMonthHeader(canvas);
			}
			else
			if (content.isDay)
			{
				if (content.day!=null)
				{
					drawCellBorder(canvas);
					drawCellHeader(canvas);
					drawCellEventMarkers(canvas);
				}
				else
				{
					drawEmptyCell(canvas);
				}
			}
		}
		
		/**
		 * Column 0 replaces its clip with one colCount times its own width, drawing the panel and
		 * the month name with year across the whole header row.
		 */
		private void drawMonthHeader(Canvas canvas)
		{
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			canvas.clipRect(0, 0, colCount * getWidth(), getHeight(), Op.REPLACE);

			{
				Paint p = new Paint();
				p.setColor(isAmbient ? Color.BLACK : AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
				p.setStyle(Style.FILL);
				canvas.drawRect(0, 0, colCount * getWidth(), getHeight(), p);
			}

			Paint p = new Paint();
			p.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
			p.setAntiAlias(true);
			p.setTextSize(16 * density);
			p.setTypeface(normalTypeface);
			canvas.drawText(content.headerMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + content.headerMonth.get(Calendar.YEAR), 3*density, getHeight() - 9*density, p);
			
			canvas.restore();
		}

		/**
		 * Blank padding within a month is filled with the panel colour, or black in ambient mode.
		 */
		private void drawEmptyCell(Canvas canvas)
		{
			Paint p = new Paint();
			p.setColor(isAmbient ? Color.BLACK : AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
			p.setStyle(Style.FILL);
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		}

		/**
		 * A non-zero marker colour draws a rounded bar behind the text and makes it white and
		 * bold; otherwise Sundays use sundayColor in bold. One column shows short weekday and
		 * date, seven show the day number, others the weekday's first two letters and the day.
		 */
		private void drawCellHeader(Canvas canvas)
		{
			int markerColor = getDayMarkerColor(content.day);
			// DAY_OF_WEEK 1 is Calendar.SUNDAY, whatever weekStartDay is.
			boolean isSunday = content.day.get(Calendar.DAY_OF_WEEK)==1;

			if (markerColor != 0)
			{
				Paint p = new Paint();
				p.setColor(markerColor);
				p.setStyle(Style.FILL);
				p.setAntiAlias(true);
				canvas.drawRoundRect(new RectF(1*density, 3*density, getWidth()-1*density, 20*density), 2*density, 2*density, p);
			}

			if (colCount == 1)
			{
				Paint p = new Paint();
				if (markerColor != 0)
					p.setColor(0xFFFFFFFF);
				else
				if (isSunday)
					p.setColor(sundayColor);
				else
					p.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
				p.setAntiAlias(true);
				p.setTextSize(14*density);
				p.setTypeface((markerColor!=0 || isSunday) ? boldTypeface : normalTypeface);
				
				Paint p2 = new Paint();
				if (markerColor != 0)
					p2.setColor(0xFFFFFFFF);
				else
					p2.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
				p2.setAntiAlias(true);
				p2.setTextSize(14*density);
				p2.setTypeface((markerColor!=0) ? boldTypeface : normalTypeface);
				
				String dayOfWeek = content.day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
				String date = ", " + getShortDateString(content.day);
				
				Rect bounds = new Rect();
                // Measures the weekday so the date string starts right after it, drawn with the
                // second paint.
                p.getTextBounds(dayOfWeek, 0, dayOfWeek.length(), bounds);

                canvas.drawText(dayOfWeek, 3*density, 16.5f*density, p);
				canvas.drawText(date, 3*density + bounds.width(), 16.5f*density, p2);
			}
			else
			if (colCount == 7)
			{
				Paint p = new Paint();
				if (markerColor != 0)
					p.setColor(0xFFFFFFFF);
				else
				if (isSunday)
					p.setColor(sundayColor);
				else
					p.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
				p.setAntiAlias(true);
				p.setTextSize(12*density);
				p.setTypeface((markerColor!=0 || isSunday) ? boldTypeface : normalTypeface);
				
				canvas.drawText("" + content.day.get(Calendar.DAY_OF_MONTH), 3*density, 16*density, p);
			}
			else
			{
				Paint p = new Paint();
				if (markerColor != 0)
					p.setColor(0xFFFFFFFF);
				else
				if (isSunday)
					p.setColor(sundayColor);
				else
					p.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
				p.setAntiAlias(true);
				p.setTextSize(12*density);
				p.setTypeface((markerColor!=0 || isSunday) ? boldTypeface : normalTypeface);
				
				String text = content.day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
				if (text.length()>2)
					text = text.substring(0, 2);

				canvas.drawText(text + " " + content.day.get(Calendar.DAY_OF_MONTH), 3*density, 16*density, p);
			}
			
			// Value 2 is Calendar.MONDAY: only Monday cells show the week number, centred near the
			// bottom, smaller in narrower layouts.
			if (content.day.get(Calendar.DAY_OF_WEEK)==2)
			{
				int weekOfYear = content.day.get(Calendar.WEEK_OF_YEAR);

				Paint weekOfYearPaint = new Paint();
				weekOfYearPaint.setAntiAlias(true);
				weekOfYearPaint.setTextAlign(Paint.Align.CENTER);
				weekOfYearPaint.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_dark));
				
				if (colCount == 1)
					weekOfYearPaint.setTextSize(10*density);
				else
				if (colCount == 7)
					weekOfYearPaint.setTextSize(6*density);
				else
					weekOfYearPaint.setTextSize(8*density);
				
            	String weekOfYearText = getContext().getString(R.string.calendar_week_number, weekOfYear);
				Rect bounds = new Rect();
                weekOfYearPaint.getTextBounds(weekOfYearText, 0, weekOfYearText.length(), bounds);

				canvas.drawText(weekOfYearText,
													canvas.getWidth() / 2,
													getHeight() - bounds.height() + 2*density,
													weekOfYearPaint);
			}
		}
		
		private void drawCellBorder(Canvas canvas)
		{
			Paint p = new Paint();
			p.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_separator));
			p.setStrokeWidth(1);
			canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1, p);
		}
		
		/**
		 * Draws up to eventsPerDay bars, the i-th from 23 + 20i to 40 + 20i dp, then titles in a
		 * second pass. When more markers exist than fit, the last bar is shortened by 8 dp and a
		 * light grey block in the freed space signals the rest.
		 */
		private void drawCellEventMarkers(Canvas canvas)
		{
			List<EventMarker> eventMarkers = getDayEventMarkers(content.day);
			if (eventMarkers!=null)
			{
				int markerIndex = 0;
				for(EventMarker marker : eventMarkers)
				{
					boolean lastDots = markerIndex == eventsPerDay - 1 && eventsPerDay < eventMarkers.size();

					{
						Paint p = new Paint();
						p.setColor(marker.color);
						p.setStyle(Style.FILL);
						p.setAntiAlias(true);
						canvas.drawRoundRect(new RectF(1 * density, (23+markerIndex*20)*density, lastDots ? getWidth() -9*density : getWidth()-1*density, (40+markerIndex*20)*density), 2*density, 2*density, p);
					}

					if (lastDots)
					{
						Paint p = new Paint();
						p.setColor(0xFFDDDDDD);
						p.setStyle(Style.FILL);
						p.setAntiAlias(true);
						canvas.drawRoundRect(new RectF(getWidth() - 7 * density, (23+markerIndex*20)*density, getWidth()-1*density, (40+markerIndex*20)*density), 2*density, 2*density, p);
					}
					
					if (++markerIndex>=eventsPerDay)
						break;
				}
				
				// Keeps titles 3 dp from the right edge; for the overflow line the clip narrows to
				// 10 dp so text stops before the grey block. restore drops both clips.
				canvas.save(Canvas.CLIP_SAVE_FLAG);
				canvas.clipRect(0, 0, getWidth()-3*density, getHeight());

				Paint p = new Paint();
				p.setColor(0xFFFFFFFF);
				p.setAntiAlias(true);
				float textSize = 12;
				if (colCount==1)
					textSize = 14;
				p.setTextSize(textSize*density);
				p.setTypeface(normalTypeface);
				
				int lineIndex = 0;
				for(EventMarker marker : eventMarkers)
				{
					boolean lastDots = lineIndex == eventsPerDay - 1 && eventsPerDay < eventMarkers.size();
		
					if (lastDots)
						canvas.clipRect(0, 0, getWidth()-10*density, getHeight());
					
					String text;
					// Only the single-column layout shows ranges; other layouts show just the
					// title.
					if (colCount != 1)
					{
						text = marker.title;
					}
					else
					if (marker.allDay)
					{
						// only one day
						if (marker.end.getTimeInMillis() - marker.start.getTimeInMillis()==24*60*60*1000)
						{
							text = marker.title;
						}
						else
						{
							// All-day ends are exclusive, so one second is taken off to name the
							// last covered day: 3 March 00:00 to 5 March 00:00 reads 3 March to 4
							// March.
							GregorianCalendar tempEnd = new GregorianCalendar();
							tempEnd.setTimeInMillis(marker.end.getTimeInMillis());
							tempEnd.setTimeZone(marker.end.getTimeZone());
							tempEnd.add(Calendar.SECOND, -1);
							
							text = getShortDateString(marker.start) + " - " + getShortDateString(tempEnd) + " " + marker.title;
						}
					}
					else
					if (marker.start.equals(marker.end))
					{
						text = marker.title;
					}
					else
					if (isSameDay(marker.start, content.day) && isSameDay(marker.end, content.day))
					{
						text = getShortTimeString(marker.start) + " - " + getShortTimeString(marker.end) + " " + marker.title;
					}
					else
					{
						text = getShortDateString(marker.start) + " - " + getShortDateString(marker.end) + " " + marker.title;
					}

					if (text==null)
						text = "";
					
					canvas.drawText(text, 3*density, (36+lineIndex*20 + (colCount==1 ? 0.5f:0f))*density, p);
					if (++lineIndex>=eventsPerDay)
						break;
				}
				
				canvas.restore();
			}
		}
		
		/**
		 * Created once per cell and set to each date's own zone, so times read as in that
		 * calendar's zone.
		 */
		private String getShortTimeString(GregorianCalendar date)
		{
			if (timeFormat==null)
				timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
			
			timeFormat.setTimeZone(date.getTimeZone());
			return timeFormat.format(date.getTime());
		}
		
		/**
		 * selectedDateFormat is read only when this cell first formats a date, so a later
		 * setSelectedDateFormat reaches only cells that have not yet formatted one.
		 */
		private String getShortDateString(GregorianCalendar date)
		{
			if (dateFormat==null)
			{
				if (selectedDateFormat != null)
					dateFormat = new SimpleDateFormat(selectedDateFormat);
				else
					dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
			}
			
			dateFormat.setTimeZone(date.getTimeZone());
			return dateFormat.format(date.getTime());
		}
		
		private boolean isSameDay(GregorianCalendar date1, GregorianCalendar date2)
		{
			return date1.get(Calendar.YEAR)==date2.get(Calendar.YEAR) &&
				   date1.get(Calendar.MONTH)==date2.get(Calendar.MONTH) &&
				   date1.get(Calendar.DAY_OF_MONTH)==date2.get(Calendar.DAY_OF_MONTH);
		}
		
	}

	/**
	 * Turns all panels black, hides the month label and rebinds every cell, whose drawing checks
	 * isAmbient.
	 */
	@Override
	public void onEnterAmbient(Bundle ambientDetails)
	{
		isAmbient = true;
		
		setBackgroundColor(Color.BLACK);
		currentMonthView.setVisibility(View.GONE);
		leftView.setBackgroundColor(Color.BLACK);
		rightView.setBackgroundColor(Color.BLACK);
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onExitAmbient()
	{
		isAmbient = false;

		setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_background));
		// Shows the label only with more than one column, the same rule setZoom uses.
		currentMonthView.setVisibility(gridView.getNumColumns() == 1 ? View.GONE : View.VISIBLE);
		leftView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
		rightView.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onUpdateAmbient()
	{
	}


	@Override
	protected void onApplyWatchLayout()
	{
		// Round screens get 20 dp strips on both sides; square screens give the grid the full
		// width.
		if (isRoundWatch())
		{
			AndroidHelper.setLayoutWidthDp(leftView, 20);
			AndroidHelper.setLayoutWidthDp(rightView, 20);
		}
		else
		{
			AndroidHelper.setLayoutWidthDp(leftView, 0);
			AndroidHelper.setLayoutWidthDp(rightView, 0);
		}
	}


	/**
	 * SimpleDateFormat pattern for event date ranges and the single-column day header; null keeps
	 * the locale's short date format.
	 */
	public void setSelectedDateFormat(String format)
	{
		selectedDateFormat = format;
	}


}
