/*
 * Hosts four web-page tabs under a bottom bar and switches between them. initViews adds all four
 * PublicFragment instances to R.id.content in a single committed transaction. setTabSelection then
 * recolours the bar and shows only the chosen fragment, and onClick maps each bar item to its
 * index. The lists mTvs, mIvs, mImgsGray, mImgsBlue and mFragments, and the array mTabTexts, are
 * parallel and indexed 0 to 3, so initViews must run before any selection. A back press exits only
 * if it comes within 2000 ms of the previous one.
 */
package com.galdaro.gxdj.act_manager.home;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gxdj.R;

import java.util.ArrayList;

public class HomeActivity extends FragmentActivity implements View.OnClickListener{
	// 定义四个LinearLayout，当做按钮来用
	private LinearLayout mLL_Tab1;
	private LinearLayout mLL_Tab2;
	private LinearLayout mLL_Tab3;
	private LinearLayout mLL_Tab4;

	// 定义FragmentManager
	private FragmentManager mFragmentManager;
	/**
	 * Holds the fragments in tab order, so the fragment at index i belongs to bar item i.
	 */
	private ArrayList<Fragment> mFragments;

	private PublicFragment mIndex1; //首页
	private PublicFragment mIndex2; //互动交流
	private PublicFragment mIndex3; //党委通知
	private PublicFragment mIndex4; //个人主页


    //底部导航
	private ArrayList<Integer> mImgsGray = new ArrayList<Integer>(); //图片资源
	private ArrayList<Integer> mImgsBlue = new ArrayList<Integer>(); //图片资源
	private ArrayList<TextView> mTvs = new ArrayList<TextView>();
	private ArrayList<ImageView> mIvs = new ArrayList<ImageView>();
	private String[] mTabTexts;
	
	//Fragment事务
	private FragmentTransaction mTransaction;

	/**
	 * Time of the last back press that showed the toast. It starts at 0, so the first press always
	 * gives a difference above 2000 and shows the toast.
	 */
	private long mkeyTime;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initViews();
		// Tab 0 is selected only after initViews, because setTabSelection indexes the lists that
		// initViews fills.
		setTabSelection(0);
	}
	
	/**
	 * 初始化组件
	 */
	public void initViews() {
		mFragmentManager = getSupportFragmentManager();
		// 几个代表页面的常用
		mLL_Tab1 = (LinearLayout) findViewById(R.id.tab1);
		mLL_Tab2 = (LinearLayout) findViewById(R.id.tab2);
		mLL_Tab3 = (LinearLayout) findViewById(R.id.tab3);
		mLL_Tab4 = (LinearLayout) findViewById(R.id.tab4);

		//底部图片
		mIv_Tab1 = (ImageView) findViewById(R.id.image1);
		mIv_Tab2 = (ImageView) findViewById(R.id.image2);
		mIv_Tab3= (ImageView) findViewById(R.id.image3);
	    mIv_Tab4= (ImageView) findViewById(R.id.image4);
        // The add order fixes the index, so image1 is index 0 and image4 is index 3; mTvs below
        // follows the same order.
        mIvs = new ArrayList<>();
        mIvs.add(mIv_Tab1);mIvs.add(mIv_Tab2);mIvs.add(mIv_Tab3);mIvs.add(mIv_Tab4);


		//底部文字
        mTv_Tab1 = (TextView) findViewById(R.id.text1);
        mTv_Tab2 = (TextView) findViewById(R.id.text2);
        mTv_Tab3 = (TextView) findViewById(R.id.text3);
        mTv_Tab4 = (TextView) findViewById(R.id.text4);
        mTvs = new ArrayList<>();
        mTvs.add(mTv_Tab1);mTvs.add(mTv_Tab2);mTvs.add(mTv_Tab3);mTvs.add(mTv_Tab4);


        //为几个按钮设置点击事件
		mLL_Tab1.setOnClickListener(this);
		mLL_Tab2.setOnClickListener(this);
		mLL_Tab3.setOnClickListener(this);
		mLL_Tab4.setOnClickListener(this);

		mFragments = new ArrayList<>();
		// Each tab's page URL is passed through the constructor, which also stores it in the
		// fragment arguments.
		mIndex1 = new PublicFragment("file:///android_asset/dj_index.html");
		mIndex2 = new PublicFragment("file:///android_asset/dj_dqhd.html?key=40");
		mIndex3 = new PublicFragment("file:///android_asset/dj_tzgg.html?key=43");
		mIndex4 = new PublicFragment("file:///android_asset/dj_person.html");
		mTransaction = mFragmentManager.beginTransaction();

		mImgsGray = new ArrayList<>();
		mImgsBlue = new ArrayList<>();

		mFragments.add(mIndex1);
		mFragments.add(mIndex2);
		mFragments.add(mIndex3);
		mFragments.add(mIndex4);

		mImgsGray.add(R.mipmap.icon_index_b);
		mImgsGray.add(R.mipmap.icon_dqhd);
		mImgsGray.add(R.mipmap.icon_tzgg);
		mImgsGray.add(R.mipmap.icon_person);

		mImgsBlue.add(R.mipmap.icon_index);
		mImgsBlue.add(R.mipmap.icon_dqhd_r);
		mImgsBlue.add(R.mipmap.icon_tzgg_r);
		mImgsBlue.add(R.mipmap.icon_person_r);

		mTabTexts = new String[]{"首页","互动交流","党委通知","我的"};


		// The loop runs mTvs.size() times, which is 4, and indexes mTabTexts and mFragments in
		// step, so all the lists must keep the same length. Adding every fragment up front means
		// that later tab switches only hide and show them, so each WebView keeps its page.
		for(int i = 0;i< mTvs.size();i++){
			 mTvs.get(i).setText(mTabTexts[i]);
			 mTransaction.add(R.id.content, mFragments.get(i));
		}
		mTransaction.commit();

	}
	
	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示首页，1表示互动交流，2表示党委通知，3表示我的。
	 */
	private void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		for(int i=0;i<mTvs.size();i++){
			// Every tab is first reset to grey text and its grey icon, so only the newly chosen
			// tab ends up highlighted.
			mTvs.get(i).setTextColor(Color.rgb(190, 190, 190));
			mIvs.get(i).setImageResource(mImgsGray.get(i));
		}

		//点亮新的
		mIvs.get(index).setImageResource(mImgsBlue.get(index));
		// An index outside 0 to 3 would throw from the list get calls; onClick only ever passes 0
		// to 3.
		mTvs.get(index).setTextColor(Color.parseColor("#e82221"));

		// 开启一个Fragment事务
		mTransaction = mFragmentManager.beginTransaction();

		//隐藏所有的fragment
		for(int i=0;i<mFragments.size();i++){
			// Hiding all the fragments and then showing one, in the same commit, leaves exactly
			// one fragment visible.
			mTransaction.hide(mFragments.get(i));
		}
		mTransaction.show(mFragments.get(index));

		// 提交事务
		mTransaction.commit();

	}
	
	@Override
	public void onClick(View v) {
		// Maps the clicked LinearLayout's id to its tab index, matching the four views that
		// initViews registered with this listener.
		switch (v.getId()) {
		case R.id.tab1:
			setTabSelection(0);
			break;
		case R.id.tab2:
			setTabSelection(1);
			break;
		case R.id.tab3:
			setTabSelection(2);
			break;
		case R.id.tab4:
			setTabSelection(3);
			break;
		default:
			break;
		}
	}

	//底下菜单栏变量
	private ImageView mIv_Tab1;
	private TextView mTv_Tab1;

	private ImageView mIv_Tab2;
	private TextView mTv_Tab2;
	private ImageView mIv_Tab3;
	private TextView mTv_Tab3;
	private ImageView mIv_Tab4;
	private TextView mTv_Tab4;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For example, with mkeyTime at 0, a press at 10000 ms shows the toast and sets mkeyTime
		// to 10000. A second press at 11500 is only 1500 ms later, so finish runs. A press at
		// 12500 instead would be 2500 ms later, which shows the toast again and resets the time.
		// Both branches return true, so the default back handling never runs. Other keys go to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - mkeyTime > 2000) {
				// 将mkeyTime的值更新为当前点击的时间
				mkeyTime = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				return true;
			} else {
				// 两次点击小于2秒，退出应用
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
