/*
 * First step of the welcome flow. It shows a full-screen pager of seven intro pages, a row of page
 * indicators, and start, previous, next and end buttons. onCreate first lets
 * WelcomeController.init start the app services and check for a first start. If it is not a first
 * start, the controller finishes this activity and opens the records screen. Each Pages entry
 * gives a layout and an optional worker that runs on the inflated page. The last page's start-now
 * button hands this activity to the controller, which opens the first permission step still
 * needed.
 */
package at.newvoice.mobicall.ui.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.newvoice.mobicall.R;

public class WelcomeIntroActivity extends FragmentActivity
{
  private ImageButton toStartButton;
  private ImageButton previousButton;
  private ImageButton nextButton;
  private ImageButton toEndButton;
  private ViewPager viewPager;
  private View[] pageIndicators;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.welcome_intro_activity);
    // Returning here skips all view wiring, so the button, pager and indicator fields stay null
    // for this finishing activity.
    if(!WelcomeController.init(this))
      return;

    getWindow().setBackgroundDrawableResource(R.color.Mobi_Blue);

    connectToViews();
    connectActions();
    // The page listener fires only on changes, so page 0 is set up directly: back buttons hidden,
    // forward buttons shown, first indicator selected.
    updateOnPageChanged(0);
  }

  private void connectToViews()
  {
    toStartButton = findViewById(R.id.welcome_toStart);
    previousButton = findViewById(R.id.welcome_previous);
    nextButton = findViewById(R.id.welcome_next);
    toEndButton = findViewById(R.id.welcome_skipToEnd);
    viewPager = findViewById(R.id.welcome_pager);

    // With this behaviour only the visible page's fragment reaches the resumed state.
    final WelcomePagerAdapter adapter = new WelcomePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    viewPager.setAdapter(adapter);

    final LinearLayout pageIndicator = findViewById(R.id.welcome_pageIndicator);
    // One indicator per Pages entry, at the same index as its pager position.
    this.pageIndicators = new View[Pages.values().length];
    for (int i = 0; i < pageIndicators.length; i++)
    {
      // Inflating without attaching uses the parent's layout params; addView then attaches the
      // view.
      final View indicatorItem = LayoutInflater.from(this).inflate(R.layout.page_indicator_item, pageIndicator, false);
      pageIndicator.addView(indicatorItem);
      pageIndicators[i] = indicatorItem;
    }
  }

  private void connectActions()
  {
    toStartButton.setOnClickListener(v -> viewPager.setCurrentItem(0, true));
    // The last index is count minus one, which is 6 for seven pages.
    toEndButton.setOnClickListener(v -> viewPager.setCurrentItem(Pages.values().length-1, true));
    previousButton.setOnClickListener(v -> viewPager.arrowScroll(View.FOCUS_LEFT));
    nextButton.setOnClickListener(v -> viewPager.arrowScroll(View.FOCUS_RIGHT));

    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        updateOnPageChanged(position);
      }
    });

  }

  private void updateOnPageChanged(int position)
  {
    // INVISIBLE keeps the space, so the row does not shift. On page 0 both back buttons hide; on
    // page 6 both forward buttons hide.
    toStartButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    previousButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    nextButton.setVisibility(position < Pages.values().length-1 ? View.VISIBLE : View.INVISIBLE);
    toEndButton.setVisibility(position < Pages.values().length-1 ? View.VISIBLE : View.INVISIBLE);

    // Exactly one indicator, the one at the current position, ends up selected.
    for (int i = 0; i < pageIndicators.length; i++)
      pageIndicators[i].setSelected(i == position);
  }

  private interface PageWorker
  {
    void work(View page);
  }

  public static class WelcomePageFragment extends Fragment
  {
    private static final String PAGE = "page";
    private Pages pageDefinition;

    /** The framework recreates a saved page with this constructor; its page is in the arguments. */
    public WelcomePageFragment()
    {
    }

    /**
     * The page goes to the arguments, which the framework keeps when it recreates the fragment.
     * onCreateView inflates the page's layout, and the page worker then runs on the inflated view.
     */
    public WelcomePageFragment(final Pages pageDefinition)
    {
      final Bundle arguments = new Bundle();
      // The ordinal is stored, and onCreateView maps it back through Pages.values(), so reordering
      // Pages changes which page a recreated fragment shows.
      arguments.putInt(PAGE, pageDefinition.ordinal());
      setArguments(arguments);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
      // pageDefinition is set only here, so onViewCreated depends on this running first, as the
      // fragment lifecycle ensures.
      pageDefinition = Pages.values()[requireArguments().getInt(PAGE)];
      return inflater.inflate(pageDefinition.layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
      super.onViewCreated(view, savedInstanceState);
      // Pages without extra behaviour have a null worker and get no extra setup.
      if (pageDefinition.worker != null)
        pageDefinition.worker.work(view);
    }
  }

  private static class WelcomePagerAdapter extends FragmentPagerAdapter
  {

    public WelcomePagerAdapter(final FragmentManager fragmentManager, final int behavior)
    {
      super(fragmentManager, behavior);
    }

    @Override
    public Fragment getItem(final int position)
    {
      // Positions run from 0 to getCount() minus one, so they index Pages directly.
      final Pages pageDef = Pages.values()[position];
      return new WelcomePageFragment(pageDef);
    }

    @Override
    public int getCount()
    {
      return Pages.values().length;
    }

  }

  private void proceedInWelcomeFlow()
  {
    // The controller finishes this activity and enters the first later step whose checker says it
    // should run; if none does, it concludes the flow.
    WelcomeController.continueFromWelcomeIntroActivity(WelcomeIntroActivity.this);
  }

  private enum Pages
  {
    /**
     * Writes the app_version label followed by a fixed version string into the page.
     */
    PAGE_0(R.layout.welcome_page_0, page -> {
      TextView welcomeVersionText = page.findViewById(R.id.welcome_version);
      welcomeVersionText.setText(welcomeVersionText.getResources().getText(R.string.app_version) + ": 15.0.0.15008_");
    }),
    PAGE_1(R.layout.welcome_page_1, null),
    PAGE_2(R.layout.welcome_page_2, null),
    PAGE_3(R.layout.welcome_page_3, null),
    PAGE_4(R.layout.welcome_page_4, null),
    PAGE_5(R.layout.welcome_page_5, null),
    PAGE_6(R.layout.welcome_page_6, page -> {
      View startNowButton = page.findViewById(R.id.welcome_startNow_btn);
      // The cast assumes the button's context is the hosting WelcomeIntroActivity. The private
      // proceedInWelcomeFlow can be reached because Pages is nested in that class.
      startNowButton.setOnClickListener(view -> ((WelcomeIntroActivity)startNowButton.getContext()).proceedInWelcomeFlow());
    });

    private Pages(final int welcome_page_layout, final PageWorker worker)
    {
      this.layout = welcome_page_layout;
      this.worker = worker;
    }

    private final PageWorker worker;
    private final int layout;
  }

}
