/*
 * Lets the user choose a city, fetches that city's login-form description from the server and
 * builds a form from it, then posts the filled fields as a login request and shows a progress
 * dialog while it runs. The city code comes from the launching intent, else from AppUtils, and
 * later from GjjCitiesActivity through onActivityResult; picking a different city clears
 * accountInfo and reloads the config. refreshAccountView turns accountInfo into a top hint, help
 * links and login-type tabs, and buildInputs adds one EditText per field, kept in inputViews by
 * field key, which updateSubmitState and submitLogin both read. Login progress is kept in state,
 * elapsedMs and pollInterval, which checkProgress reads from a handler callback that startPolling
 * posts. The shared HTTP client's timeouts are raised to 81000 ms for this screen's lifetime and
 * set back to 30000 ms in onDestroy.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.lormevio.data.AccountInfo;
import com.lormevio.data.AccountInfo.LoginConfig;
import com.lormevio.data.AccountInfo.LoginConfig.LoginHelp;
import com.lormevio.data.AccountInfo.LoginConfig.LoginType;
import com.lormevio.data.AccountInfo.LoginConfig.LoginType.LoginField;
import com.lormevio.data.CityList;
import com.lormevio.data.GjjData;
import com.lormevio.fundnj.R;
import com.lormevio.nets.HttpClient;
import com.lormevio.ui.BorderTextVeiw;
import com.lormevio.ui.ProgressHelper;
import com.lormevio.ui.SparkView;
import com.lormevio.util.AppUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GjjAddAccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Server-provided login configuration for the current city. It is null before the first
	 * response and after the city changes, and refreshAccountView treats null as "show no form".
	 */
	private AccountInfo accountInfo;
	/**
	 * Tab views for the login types, in the order of config.getLoginTypes(). The list is rebuilt
	 * whenever there are several types, and selectTab walks it.
	 */
	private List<BorderTextVeiw> typeTabs = new ArrayList<>();
	private LinearLayout typeLayout;
	private LinearLayout inputsLayout;
	private TextView locationText;
	private TextView helpText;
	/**
	 * Maps each login field key to its EditText. buildInputs refills it, updateSubmitState checks
	 * it and submitLogin sends its entries as form fields. If a key repeats, only the last field's
	 * EditText is kept.
	 */
	private HashMap<String,EditText> inputViews;
	ProgressHelper progressHelper;
	private String cityCode;
	private GjjData gjjData;
	RelativeLayout topHintLayout;
	private TextView submitButton;
	private TextView topHintText;
	private Dialog progressDialog;

	/**
	 * Captcha image URL without the cache-busting suffix. buildInputs sets it and refreshCaptcha
	 * reuses it; refreshCaptcha does nothing while it is empty.
	 */
	String captchaUrl;
	private ImageView hintImage;
	 SparkView sparkView;
	 TextView progressText;
	 int pollCount;
	 /**
	  * Time the login has run. checkProgress compares it with 90000 ms and resets it to 0 whenever
	  * it closes the dialog.
	  */
	 int elapsedMs;
	 /**
	  * Starts at 1000 from the constructor and is put back to 1000 when checkProgress closes the
	  * dialog. The DONE branch multiplies it by 10 while still under the time limit.
	  */
	 int pollInterval;
	 /**
	  * A DONE state past the time limit opens GjjQueryActivity and closes this screen only when
	  * this flag is set.
	  */
	 boolean finishOnSuccess;
	/**
	 * Set to ING while a login request is pending, in both submitLogin and showProgress. DONE and
	 * ERROR select the other branches of checkProgress.
	 */
	AccountState state;
	 SimpleDraweeView captchaView;
	 LoginType selectedLoginType;
	 private RelativeLayout dialogParent;

	/**
	 * Login progress states. ERROR has no branch of its own in checkProgress and takes the default
	 * path, which closes the dialog.
	 */
	enum  AccountState{
		ING,
		DONE,
		ERROR;
	}
	/**
	 * Runs the delayed captcha refreshes and progress checks. onDestroy drops everything still
	 * queued on it.
	 */
	Handler handler=new Handler();
	/**
	 * One watcher is shared by every EditText that buildInputs creates.
	 */
	private TextWatcher inputWatcher = new InputWatcher(GjjAddAccountActivity.this);

	public GjjAddAccountActivity() {
		// Progress polling starts at a 1000 ms interval.
		pollInterval=1000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gjj_add_account);
		// readIntent must run before initViews, which falls back to AppUtils.getCityCode only when
		// the intent gave no city code. It must also run before loadLoginConfig, which sends that
		// code.
		readIntent(this.getIntent());
		initViews();
		loadLoginConfig();
		// The shared client keeps 81000 ms timeouts while this screen is alive, so other screens
		// also see the longer timeouts until onDestroy sets them back to 30000 ms.
		LormevioFund.getHttpClient().setConnectTimeout(81000L, TimeUnit.MILLISECONDS);
		LormevioFund.getHttpClient().setReadTimeout(81000L, TimeUnit.MILLISECONDS);
		if (isNetworkAvailable()) showLoadingDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only gjjData and cityCode are updated here; the form already on screen is not rebuilt.
		readIntent(intent);
	}

	private void readIntent(Intent intent) {
		if (intent != null){
			gjjData=(GjjData)intent.getSerializableExtra("PARAM_GJJDATA");
			cityCode = intent.getStringExtra("PARAM_DEFAULT_CITYCODE");
		}
	}
	
	final void refreshCaptcha(){
		if (TextUtils.isEmpty(captchaUrl) || captchaUrl==null) return;
		// the random parameter keeps the captcha image from being served from cache
		captchaView.setImageURI(Uri.parse(captchaUrl + "&rn=" + Math.random()));

		// A second image load follows 200 ms later through CaptchaRefreshTask.
		handler.postDelayed(new CaptchaRefreshTask(this), 200L);

	}

	private void initViews() {
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.gjj_query));
		setSupportActionBar(toolbar);
		progressHelper=new ProgressHelper(this);
		helpText=(TextView)findViewById(R.id.gjj_login_help);
		helpText.setOnClickListener(this);

		submitButton=(TextView)findViewById(R.id.login_submit);
		submitButton.setOnClickListener(this);
		
		typeLayout=(LinearLayout)findViewById(R.id.gjj_type_linear);
		inputsLayout=(LinearLayout)findViewById(R.id.gjj_login_inputs);
		
		if (TextUtils.isEmpty(cityCode)){
			cityCode=AppUtils.getCityCode();
		}
		findViewById(R.id.gjj_account_loc).setOnClickListener(this);
		locationText=(TextView)findViewById(R.id.gjj_account_locstr);
		hintImage=(ImageView)findViewById(R.id.lhint);
		hintImage.setOnClickListener(this);
		// accountInfo is still null at this point, so this hides the hint, tabs, inputs, submit
		// button and help text until the config arrives.
		refreshAccountView();
	}
	
	private void refreshAccountView(){
		if (accountInfo==null){
			findViewById(R.id.gjj_login_tophint).setVisibility(View.GONE);
			typeLayout.removeAllViewsInLayout();
			inputsLayout.removeAllViewsInLayout();
			submitButton.setVisibility(View.GONE);
			helpText.setVisibility(View.GONE);
			updateHintVisibility();
		}else if(!TextUtils.isEmpty(accountInfo.getConfig().getNonSupport())  && "true".equals(accountInfo.getConfig().getNonSupport())){
			locationText.setText(accountInfo.getConfig().getCityName());
			findViewById(R.id.accout_normal).setVisibility(View.GONE);
			findViewById(R.id.non_support).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.accout_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.non_support).setVisibility(View.GONE);
			if (topHintLayout==null)
				topHintLayout=(RelativeLayout)findViewById(R.id.gjj_login_tophint);

			locationText.setText(accountInfo.getConfig().getCityName());
			// Fades the top hint in over 200 ms each time a config is shown.
			ObjectAnimator.ofFloat(topHintLayout,"alpha", 0f, 1f).setDuration(200L).start();
			
			submitButton.setVisibility(View.VISIBLE);
			List<LoginType> lts = null;
			final LoginConfig config=accountInfo.getConfig();
			if (TextUtils.isEmpty(config.getHint())){
				topHintLayout.setVisibility(View.GONE);
			}else{
				topHintLayout.setVisibility(View.VISIBLE);
				if (topHintText==null){
					topHintText=(TextView)findViewById(R.id.gjj_login_tophint_txt);
					findViewById(R.id.gjj_login_right).setOnClickListener(this);
				}
				topHintText.setVisibility(View.VISIBLE);
				topHintText.setText(config.getHint());
				// Tapping the hint opens a web page only when a hint URL is given; otherwise the
				// layout keeps whatever listener it already had.
				if (!TextUtils.isEmpty(config.getHintUrl())){
					topHintLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openWebPage(GjjAddAccountActivity.this, config.getHint(), config.getHintUrl());
						}
					});
				}
			}
			updateHintVisibility();
			lts = config.getLoginTypes();
			final List<LoginHelp> ght = config.getHelps();

			// Two or more help links are offered in a chooser dialog, and exactly one is opened
			// directly from helpText. An empty or null list hides helpText.
			if (ght != null) {
				if (ght.size() > 1) {
					helpText.setVisibility(View.VISIBLE);
					helpText.setText(getString(R.string.gjj_account_login_help_text));
					helpText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] titles = new String[ght.size()];
							for (int n = 0; n < ght.size(); n++) {
								titles[n] = ght.get(n).getTitle();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(GjjAddAccountActivity.this);
							builder.setTitle(getString(R.string.app_name));
							builder.setItems(titles,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int i) {
											AppUtils.openWebPage(GjjAddAccountActivity.this,
													ght.get(i).getTitle(),
													ght.get(i).getUrl());
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					});
				} else if (ght.size() == 1) {
					helpText.setVisibility(View.VISIBLE);
					helpText.setText(ght.get(0).getTitle());
					helpText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openWebPage(GjjAddAccountActivity.this,
									ght.get(0).getTitle(),
									ght.get(0).getUrl());
						}
					});
				} else {
					helpText.setVisibility(View.GONE);
				}
			} else {
				helpText.setVisibility(View.GONE);
			}
			// Tabs are built only for two or more login types. With one type the tab row is hidden
			// and its inputs are built directly; with none, only the help text is hidden and no
			// inputs are built.
			if (lts.size() == 1) {
				typeLayout.setVisibility(View.GONE);

				//if only one login type,pick this one instead than build tabs
				selectedLoginType = lts.get(0);
				buildInputs(selectedLoginType);
			} else if (lts.size() > 0) {
				typeLayout.setVisibility(View.VISIBLE);
				typeLayout.removeAllViewsInLayout();
				typeTabs.clear();
				BorderTextVeiw selected = null;
				// Each tab is 0 px wide with weight 1, so the row splits evenly. A 1 px divider
				// goes only between neighbours; for example, three types give three tabs and two
				// dividers.
				for (int n = 0; n < lts.size(); n++) {
					final BorderTextVeiw bview = (BorderTextVeiw) LayoutInflater.from(GjjAddAccountActivity.this).inflate(R.layout.login_tab_item,
							null);
					final LoginType lt = lts.get(n);
					bview.setText(lts.get(n).getName());
					if (n == 0) {
						bview.setParams(true, null);
						selected = bview;
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.MATCH_PARENT);
					lp.weight = 1;
					bview.setLayoutParams(lp);
					bview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectTab(bview);
							selectedLoginType = lt;
							buildInputs(lt);
						}
					});
					typeTabs.add(bview);
					typeLayout.addView(bview);
					if (n < lts.size() - 1) {
						View vline = new View(GjjAddAccountActivity.this);
						LinearLayout.LayoutParams lvp2 = new LinearLayout.LayoutParams(1,
								LinearLayout.LayoutParams.MATCH_PARENT);
						vline.setBackgroundResource(R.color.gjj_login_border);
						vline.setLayoutParams(lvp2);
						typeLayout.addView(vline);
	
					}
				}
				// The first tab is selected and its fields are built by default, the same as
				// tapping it.
				selectTab(selected);
				selectedLoginType = lts.get(0);
				buildInputs(selectedLoginType);

			} else {
				helpText.setVisibility(View.GONE);
			}
		}
	}
	
	 /**
	  * Gives the chosen tab setParams(false, null) and the help colour, and every other tab
	  * setParams(true, null) and the primary text colour. A tab that is not in typeTabs leaves all
	  * of them in the unselected look.
	  */
	 private void selectTab(BorderTextVeiw tab) {
			for(BorderTextVeiw bv : typeTabs){
				if (bv!=tab){
					bv.setParams(true, null);
					bv.setTextColor(ContextCompat.getColor(GjjAddAccountActivity.this,R.color.gjj_text_primary));
				}else{
					tab.setParams(false, null); 
					tab.setTextColor(ContextCompat.getColor(GjjAddAccountActivity.this, R.color.gjj_login_help_color));
				}
			}
	}
	 
	/**
	 * Replaces the input area with the fields of loginType. Each field gets a 10 dp separator,
	 * then a row with its label, hint and an EditText registered in inputViews under the field
	 * key, then a 1 px divider indented 60 dp, except after the last row. Afterwards the first
	 * field's EditText gets focus and the soft keyboard. With no fields, firstField stays null,
	 * the lookup finds nothing and focus is left alone.
	 */
	private void buildInputs(LoginType loginType) {
		inputsLayout.removeAllViewsInLayout();
		List<LoginField> fields = loginType.getFields();
			if (inputViews==null)
				inputViews=new HashMap<>();
			else
				inputViews.clear();
			String firstField=null;
			for (int f = 0; f < fields.size(); f++) {
				View sepView = new View(GjjAddAccountActivity.this);
				sepView.setLayoutParams(new ViewGroup.LayoutParams(1,
						AppUtils.dpToPx(GjjAddAccountActivity.this, 10)));
				sepView.setBackgroundColor(ContextCompat.getColor(GjjAddAccountActivity.this,R.color.gjj_login_border));
				inputsLayout.addView(sepView);
				LoginField field = fields.get(f);
				View item;
				// A field whose label equals the gjj_account_yzm string gets the row with a
				// captcha image. The match is on the displayed label, not on the key.
				if (field.getLabel().equals(getString(R.string.gjj_account_yzm))) {
					item = LayoutInflater.from(GjjAddAccountActivity.this).inflate(
							R.layout.login_input_itemwithyzm, null);
					captchaView = (SimpleDraweeView) item.findViewById(R.id.input_yzm);
					final StringBuilder yzmUrl = new StringBuilder();
					String appId = AppUtils.getLocalValue("appId");
					String accessToken = AppUtils.getLocalValue("accessToken");
					yzmUrl.append("https://fundquery.example/user/getLoginYzm.go?city=")
							.append(cityCode)
							.append("&appId=").append(appId)
							.append("&accessToken=")
							.append(accessToken.replaceAll("\\+","%2b"));
					captchaView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							refreshCaptcha();
						}
					});
					captchaUrl=yzmUrl.toString();
					// A random rn parameter is appended on each load, as in refreshCaptcha, so a
					// fresh image is fetched.
					captchaView.setImageURI(Uri.parse(yzmUrl.toString() + "&rn=" + Math.random()));
				} else {
					item = LayoutInflater.from(GjjAddAccountActivity.this).inflate(R.layout.login_input_item, null);
				}
				TextView fieldName = (TextView) item.findViewById(R.id.input_name);
				EditText edit = (EditText) item.findViewById(R.id.input_edittxt);
				inputViews.put(field.getKey(), edit);
				fieldName.setText(field.getLabel());
				edit.setHint(field.getHint());
				edit.addTextChangedListener(inputWatcher);
				inputsLayout.addView(item);
				
				if (f==0)
					firstField=field.getKey();
						
				if (f<fields.size()-1){
					View vline=new View(GjjAddAccountActivity.this);
					LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1);
					vline.setBackgroundResource(R.color.gjj_divider);
					ll.setMargins(AppUtils.dpToPx(GjjAddAccountActivity.this, 60), 0, 0, 0);
					vline.setPadding(AppUtils.dpToPx(GjjAddAccountActivity.this, 60), 0, 0, 0);
					vline.setLayoutParams(ll);
					inputsLayout.addView(vline);
				}
			}
			if (inputViews.get(firstField) != null){
				AppUtils.showSoftInput(GjjAddAccountActivity.this, inputViews.get(firstField));
				inputViews.get(firstField).requestFocus();
			}
			
	}
	
	/**
	 * Enables the submit button only when every EditText in inputViews has text, stopping at the
	 * first empty one. An empty map leaves the button enabled, and spaces count as text here.
	 */
	final void updateSubmitState(){
		Set<Map.Entry<String, EditText>> entries=inputViews.entrySet();
		Iterator<Map.Entry<String, EditText>> it=entries.iterator();
		boolean enable=true;
		Map.Entry<String, EditText> entry;
		EditText edit;
		while(it.hasNext()){
			entry=it.next();
			edit=entry.getValue();
			enable=!TextUtils.isEmpty(edit.getText().toString());
			if (!enable)
				break;
		}
		
		if (enable){
			submitButton.setClickable(true);
			submitButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
			submitButton.setTextColor(ContextCompat.getColor(GjjAddAccountActivity.this, R.color.gjj_white));
		}else{
			submitButton.setClickable(false);
			submitButton.setTextColor(ContextCompat.getColor(
					GjjAddAccountActivity.this, R.color.gjj_login_submit_disabled_color));
			submitButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
		}
	}
	
	public static Intent createIntent(Context context) {
		Intent intent=new Intent(context, GjjAddAccountActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets callers start the screen from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * readIntent reads the default city code back under PARAM_DEFAULT_CITYCODE.
	 */
	public static Intent createIntent(Context context,String defaultCityCode){
		Intent intent=new Intent(context, GjjAddAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("PARAM_DEFAULT_CITYCODE",defaultCityCode);
		return intent;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.gjj_login_tophint_txt:
			if(accountInfo != null && !TextUtils.isEmpty(accountInfo.getConfig().getHintUrl())) {
				AppUtils.openWebPage(GjjAddAccountActivity.this, "", accountInfo.getConfig().getHintUrl());
			}
			break;
		case R.id.lhint:
			if(accountInfo == null || accountInfo.getConfig() == null){
				showToast(getString(R.string.gjj_friendly_error_toast));
			}else {
				AppUtils.openWebPage(GjjAddAccountActivity.this, accountInfo.getConfig().getHint(), accountInfo.getConfig().getHintUrl());
			}
			break;
		case R.id.gjj_login_right:
			// The layout is set to GONE before updateHintVisibility runs so that the small hint
			// image fades back in. The 500 ms fade-out then runs, and TopHintHideListener handles
			// its end.
			if (topHintLayout.getVisibility()!=View.GONE){
				topHintLayout.setVisibility(View.GONE);
				updateHintVisibility();
				ObjectAnimator pa=ObjectAnimator.ofFloat(topHintLayout,"alpha", 1f, 0f);
				pa.setDuration(500L);
				pa.addListener(new TopHintHideListener(this, pa));
				pa.start();
			}
			break;
		case R.id.gjj_account_loc:
			Intent iCity=GjjCitiesActivity.createIntent(GjjAddAccountActivity.this);
			// Request code 0 is the one onActivityResult checks for the picked city.
			startActivityForResult(iCity, 0);
			break;
		case R.id.login_submit:
			if (isNetworkAvailable()){
				submitLogin();
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==0 && data!=null){
			CityList.CityEntry c=(CityList.CityEntry)data.getSerializableExtra("entity");
			// Only a different city triggers work. accountInfo is cleared and the view is emptied
			// before the new config is requested, so the old form never shows under the new city
			// name.
			if (c!=null && !cityCode.equals(c.getCode())){
				cityCode=c.getCode();
				accountInfo=null;
				locationText.setText(c.getName());
				refreshAccountView();
				loadLoginConfig();
			}
		}
	}
	
	/**
	 * Sends clogintype, city and every field from inputViews as a form post, in HashMap order
	 * rather than screen order. The first empty field aborts with its hint as a toast, and nothing
	 * is sent. Values are trimmed only when added, so a field holding only spaces passes the check
	 * and goes out empty.
	 */
	final void submitLogin(){
		EditText entry;
		FormEncodingBuilder params = new FormEncodingBuilder();

		params.add("clogintype", selectedLoginType.getType());
		params.add("city", cityCode);
		Set<Map.Entry<String, EditText>> entries=inputViews.entrySet();
		Iterator<Map.Entry<String, EditText>> it= entries.iterator();
		while(it.hasNext()){
			Map.Entry<String, EditText> e=it.next();
			entry=e.getValue();
			if (TextUtils.isEmpty(entry.getText().toString())){
				showToast(entry.getHint().toString());
				return ;
			}
			params.add(e.getKey(),e.getValue().getText().toString().trim());
		}
		state = GjjAddAccountActivity.AccountState.ING;
		showProgress();
		HttpClient.request(GjjAddAccountActivity.this, "https://fundquery.example/user/gjjlogin.go", params, new LoginResultCallback(GjjAddAccountActivity.this));
	}
	
	/**
	 * Requests the login-page config for cityCode under addressCode. Without a network nothing is
	 * sent and the form stays empty.
	 */
	private void loadLoginConfig(){
		if (isNetworkAvailable()){
			showLoadingDialog();
			FormEncodingBuilder rp = new FormEncodingBuilder();
			rp.add("addressCode", cityCode);
			HttpClient.request(GjjAddAccountActivity.this, "https://fundquery.example/gjj/logInPageUiConfig.go", rp, new LoginConfigCallback(GjjAddAccountActivity.this));
		}
	}

	/**
	 * A code of 1 means the config is usable, and the form is built. Any other code still stores
	 * the data in accountInfo but only shows its message, or a generic error when the message is
	 * empty. A null response is ignored.
	 */
	void onAccountLoaded(AccountInfo data) {
		if (data != null){
			this.accountInfo=data;
			if (data.getCode() == 1) {
				refreshAccountView();
			} else if (TextUtils.isEmpty(data.getMessage())) {
				showToast(getString(R.string.gjj_friendly_error_toast));
			} else {
				showToast(data.getMessage());
			}
		}
	}

	/**
	 * The small hint image stands in for the top hint. It fades out in 50 ms while the top hint is
	 * visible, and otherwise fades in over 500 ms, but only when the config has hint text.
	 */
	private void updateHintVisibility(){
		if (topHintLayout!=null && topHintLayout.getVisibility()==View.VISIBLE){
			ObjectAnimator.ofFloat(hintImage, "alpha", 1f, 0f).setDuration(50L).start();
		}else{
			if (accountInfo==null || accountInfo.getConfig()==null ||
					TextUtils.isEmpty(accountInfo.getConfig().getHint()))
				return;
			ObjectAnimator.ofFloat(hintImage,"alpha", 0f, 1f).setDuration(500L).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing every queued callback keeps pending captcha refreshes and progress checks from
		// running against this activity after it is destroyed.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Puts back the 30000 ms timeouts in place of the 81000 ms set in onCreate.
		LormevioFund.getHttpClient().setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
		LormevioFund.getHttpClient().setReadTimeout(30000L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Creates the login dialog once and caches its spark view, parent and progress text. Each call
	 * shows the dialog, marks the login as ING, schedules one progress check a second later and
	 * pulses the text's height 1 → 0.6 → 1 over 800 ms with ProgressAnimListener attached.
	 */
	protected void showProgress() {
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.gjjProgressDialog);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.progress_login_dialog);
			sparkView = (SparkView) progressDialog.findViewById(R.id.spark);
			dialogParent = (RelativeLayout) progressDialog.findViewById(R.id.parent);
			progressText = (TextView) progressDialog.findViewById(R.id.progress);
		}
		progressDialog.show();
		state = GjjAddAccountActivity.AccountState.ING;
		startPolling();
		progressDialog.setOnCancelListener(new LoginCancelListener(this));
		ObjectAnimator pa = ObjectAnimator.ofFloat(progressText, "scaleY", 1f, 0.6f, 1f);
		pa.setDuration(800L);
		pa.start();
		// The spark view starts hidden and the text starts empty on every show.
		sparkView.setVisibility(View.GONE);
		progressText.setText("");
		pa.addListener(new ProgressAnimListener(this));
	}

	/**
	 * Schedules a single checkProgress call 1000 ms from now on the handler.
	 */
	final void startPolling(){
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				checkProgress();
			}
		}, 1000L);
	}
	
	// the login is given up to 90000 ms before the progress dialog is closed
	protected void checkProgress(){
		// DONE under the limit only grows pollInterval tenfold, for example from 1000 to 10000. At
		// or past the limit with finishOnSuccess, it closes the dialog, opens GjjQueryActivity for
		// an auto refresh, resets the counters, shows the success toast and finishes. ING past the
		// limit and ERROR fall through to default, which closes the dialog and resets elapsedMs
		// and pollInterval.
		switch(state){
		case DONE:
			if (elapsedMs<90000){
				pollInterval*=10;
			}else{
				if (finishOnSuccess){
					if (progressDialog!=null && progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					startActivity(GjjQueryActivity.newAutoRefreshIntent(GjjAddAccountActivity.this, false, 0));

					elapsedMs=0;
					pollInterval = 1000;
					finishOnSuccess=false;

					if (sparkView!=null)
						sparkView.stopAnimation();
					showToast(getString(R.string.gjj_bind_account_success));
					GjjAddAccountActivity.this.finish();
				}
			}
			break;
		case ING:
			if (elapsedMs<90000){
				break;
			}
				//登录超时
		default:
			if (progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
			elapsedMs=0;
			pollInterval=1000;
			if (this.sparkView!=null)
				sparkView.stopAnimation();
			
			break; 
		}
	}

}
