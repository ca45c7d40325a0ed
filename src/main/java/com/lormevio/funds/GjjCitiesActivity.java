/*
 * Lets the user pick a city in two steps and hands it back to the caller. The province list is
 * requested from getcitys.go and shown through provinceAdapter. Tapping a province posts its id to
 * getOrgnizationsById.go, and cityAdapter holds the cities for the same RecyclerView. Tapping a
 * city returns its CityEntry under "entity" with RESULT_OK and finishes; GjjAddAccountActivity
 * reads this for request code 0. While the city list is showing, both the back key and the toolbar
 * home button return to provinces instead of leaving.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.squareup.okhttp.FormEncodingBuilder;
import com.lormevio.data.CityList;
import com.lormevio.data.ProvinceList;
import com.lormevio.fundnj.R;
import com.lormevio.nets.HttpClient;
import com.lormevio.ui.BorderTextVeiw;
import com.lormevio.util.AppUtils;

public class GjjCitiesActivity extends BaseActivity {
	/**
	 * One RecyclerView shows either list. Whichever adapter is attached tells the back handling
	 * which level is on screen.
	 */
	RecyclerView cityList;
	GjjCitiesActivity.ProvinceAdapter provinceAdapter;
	GjjCitiesActivity.CityAdapter cityAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gjj_cities);
          initViews();
         loadCities();
    }

	private void initViews() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.gjj_city_chose));
		setSupportActionBar(toolbar);
		
		cityList=(RecyclerView)findViewById(R.id.city_list);
		cityList.setLayoutManager(new LinearLayoutManager(GjjCitiesActivity.this));
		// Both adapters start with no data and report zero items until data is set.
		provinceAdapter=new GjjCitiesActivity.ProvinceAdapter(null);
		cityList.setAdapter(provinceAdapter);
		cityAdapter=new GjjCitiesActivity.CityAdapter(null);
		cityList.setItemAnimator(new DefaultItemAnimator());
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		// Each row starts its bottom_in animation 0.4 of the animation's duration after the
		// previous row, in list order.
		controller.setDelay(0.4f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		cityList.setLayoutAnimation(controller);
	}

	private void loadCities(){
		if(isNetworkAvailable()) {
			showLoadingDialog();
			// CitiesCallback receives the response. Without a network nothing is requested.
			HttpClient.request(GjjCitiesActivity.this, "http://fundquery.example/gjj/getcitys.go", null, new CitiesCallback(GjjCitiesActivity.this));
		}
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, GjjCitiesActivity.class);
	}

	class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.ProvinceViewHolder> {
		ProvinceList provinces;

		/**
		 * A null list leaves provinces null, which getItemCount reports as zero rows.
		 */
		public ProvinceAdapter(ProvinceList provinces){
			super();
			if (provinces!=null) this.provinces=provinces;
		}
		/**
		 * Replaces the whole list and redraws every row.
		 */
		public void setProvinces(ProvinceList provinces){
			this.provinces=provinces;
			this.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public ProvinceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ProvinceViewHolder holder, int position) {
			bindProvince(holder, position);
		}

		@Override
		public int getItemCount() {
			return provinces==null? 0: provinces.getProvinces().size();
		}
		
		public ProvinceViewHolder createHolder(ViewGroup parent, int viewType) {
			return new ProvinceViewHolder(LayoutInflater.from(GjjCitiesActivity.this).inflate(
					R.layout.city_list_item, parent,false));
		}

		/**
		 * The click listener captures the bound position and looks the province up again at tap
		 * time.
		 */
		public void bindProvince(ProvinceViewHolder holder,final int position){
			holder.label.setText(provinces.getProvinces().get(position).getName());
			holder.label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadOrganizations(provinces.getProvinces().get(position).getId());
				}
			});
		}

		class ProvinceViewHolder extends RecyclerView.ViewHolder {
			BorderTextVeiw label;
			
			/**
			 * The item layout's root view is used directly as the label, set up with
			 * setParams(true, null) and a 10 dp left padding.
			 */
			public ProvinceViewHolder(View itemView) {
				super(itemView);
				label=(BorderTextVeiw)itemView;
				label.setParams(true, null);
				label.setPaddingLeft(AppUtils.dpToPx(GjjCitiesActivity.this, 10), false);
			}
		}
	}
	
	class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder>{
		CityList cities;
		public CityAdapter(CityList cities){
			super();
			if (cities != null) this.cities=cities;
		}

		public void setCities(CityList cities){
			this.cities=cities;
			this.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(CityViewHolder holder, int position) {
			bindCity(holder, position);
		}

		@Override
		public int getItemCount() {
			return cities==null? 0: cities.getCities().size();
		}
		
		public CityViewHolder createHolder(ViewGroup parent, int viewType) {
			return new CityViewHolder(LayoutInflater.from(GjjCitiesActivity.this).inflate(
					R.layout.city_list_item, parent,false));
		}

		/**
		 * Tapping a city returns its CityEntry as the "entity" extra with RESULT_OK and closes the
		 * picker.
		 */
		public void bindCity(CityViewHolder holder,final int position){
			holder.label.setText(cities.getCities().get(position).getName());
			holder.label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("entity", cities.getCities().get(position));
					GjjCitiesActivity.this.setResult(RESULT_OK, data);
					GjjCitiesActivity.this.finish();
				}
			});
		}

		class CityViewHolder extends RecyclerView.ViewHolder {
			BorderTextVeiw label;
			
			public CityViewHolder(View itemView) {
				super(itemView);
				label=(BorderTextVeiw)itemView;
				label.setParams(true, null);
				label.setPaddingLeft(AppUtils.dpToPx(GjjCitiesActivity.this, 10), false);
			}
		}
	}
	
	/**
	 * The province id is posted as icityid. An empty or null id sends nothing.
	 */
	private void loadOrganizations(String cityId){
		if (!TextUtils.isEmpty(cityId)){
			FormEncodingBuilder rp = new FormEncodingBuilder();
			rp.add("icityid", cityId);
			HttpClient.request(GjjCitiesActivity.this, "http://fundquery.example/gjj/getOrgnizationsById.go", rp, 
					new OrganizationsCallback(GjjCitiesActivity.this));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
		// Home is consumed only while the city list is showing: it puts the province adapter back
		// and replays the layout animation. Otherwise the superclass decides.
		if (item.getItemId()==android.R.id.home){
			if (cityList.getAdapter() instanceof GjjCitiesActivity.CityAdapter){
				cityList.setAdapter(provinceAdapter);
				cityList.startLayoutAnimation();
				ret=true;
			}
		}
		if (!ret) ret=super.onOptionsItemSelected(item);
		return ret;
	}
	
	@Override
	public void onBackPressed() {
		// Back first returns from cities to provinces; only on the province list does it leave the
		// screen.
		if (cityList.getAdapter() instanceof GjjCitiesActivity.CityAdapter){
			cityList.setAdapter(provinceAdapter);
			cityList.startLayoutAnimation();
		}else
			super.onBackPressed();
	}
}
