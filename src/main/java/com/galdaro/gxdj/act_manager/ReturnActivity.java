/*
 * Lets the user write a text reply, optionally with one picture, and post it to a server for the
 * record named by the "unid" and "flag" intent extras. A picture comes from the camera or a
 * gallery pick. When a Uri is returned it goes through a 150x150 crop activity, and the result is
 * kept in the static mTakeBitmap for preview and upload. Tapping the release button checks the
 * text, encodes the picture as Base64 and starts a worker thread, which picks one of two endpoint
 * URLs by flag and posts the form. The HTTP callbacks only post Messages to mHand, which shows the
 * outcome on the main thread and finishes the screen when the server reports success.
 */
package com.galdaro.gxdj.act_manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdaro.gxdj.AppVar;
import com.galdaro.gxdj.R;
import com.galdaro.gxdj.act_manager.home.PublicFragment;
import com.galdaro.gxdj.modol.constans.LinkInfo;
import com.galdaro.gxdj.modol.pojo.OnHttpResult;
import com.galdaro.gxdj.utils.BitmapUtils;
import com.galdaro.gxdj.utils.Http;
import com.galdaro.gxdj.utils.L;
import com.galdaro.gxdj.utils.Sensitive.SensitivewordFilter;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问政信息回复的Activity
 */
public class ReturnActivity extends Activity implements View.OnClickListener{

    //标题栏的返回键
    private ImageView mBack;
    //标题栏的发布键
    private TextView mRelease;
    //正文输入框
    private EditText mReturnMsg;
    //拍照 摄像 栏
    private LinearLayout mTakePic_C;
    private LinearLayout mTakePic_P;
    //拍照显示图
    private ImageView mReturnImg;
    //清空照片按钮
    private ImageView mDelectImg;
    //所需的唯一码
    private String mUnid;

    /**
     * Static, so the picture outlives this activity instance and is shared by every instance. It
     * is set from the camera thumbnail or the crop result, and cleared by the delete button and by
     * a reply that the server accepts. Callers check it for null before use.
     */
    public static Bitmap mTakeBitmap;

    /**
     * Request codes for startActivityForResult. The crop uses 200, so all three codes must stay
     * distinct for onActivityResult to tell the results apart.
     */
    private final int TakePhotoByCamera=1;
    private final int TakePhotoBySdcard=2;
    /*
    *   标色，便于PublicFragment判断哪个位置的回复
    */
    private String mFlag;


    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_return);
        // Both extras are read only here. sendReturnMsg and mHand compare mFlag with string
        // literals, so it must be set before a reply is posted.
        mUnid=getIntent().getStringExtra("unid");
        mFlag=getIntent().getStringExtra("flag");
        initViews();

    }

    /*
    *   初始化组件
    * */
    private void initViews() {

        mBack=(ImageView)findViewById(R.id.id_Back);
        mRelease=(TextView)findViewById(R.id.id_Relase);
        mReturnMsg = (EditText)findViewById(R.id.id_returnMsg);
        mTakePic_C=(LinearLayout)findViewById(R.id.id_TakePic_C);
        mTakePic_P=(LinearLayout)findViewById(R.id.id_TakePic_P);
        mReturnImg=(ImageView)findViewById(R.id.id_returnImg);
        mDelectImg=(ImageView)findViewById(R.id.id_delectImg);


        // One listener, this activity, serves all six views, and onClick separates them by view
        // id.
        mBack.setOnClickListener(this);
        mRelease.setOnClickListener(this);
        mTakePic_C.setOnClickListener(this);
        mTakePic_P.setOnClickListener(this);
        mReturnImg.setOnClickListener(this);
        mDelectImg.setOnClickListener(this);
    }

    /*
    *   添加点击事件
    * */
    @Override
    public void onClick(View v) {


        switch (v.getId())
        {
            case R.id.id_Back:
                finish();
                break;
            case R.id.id_Relase:
                // Stays empty when no picture is attached, so the image field is sent as an empty
                // value.
                String base64Img="";
                if(mTakeBitmap!=null)
                    base64Img= BitmapUtils.bitmapToBase64(mTakeBitmap);
                String ReturnMsg=mReturnMsg.getText().toString();
                // Only a zero-length message is rejected here; text made only of spaces passes on
                // to sendReturnMsg.
                if(ReturnMsg.length()==0)
                {
                    Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
                    break;
                }
                L.d("base64Img : "+base64Img+"\nReturnMsg: "+ReturnMsg);

                // Sensitive-word filtering and the network send both happen inside sendReturnMsg.
                sendReturnMsg(ReturnMsg,base64Img);

                break;
            case R.id.id_TakePic_C:
                // Without an output Uri extra, the camera app returns its result in the Intent.
                // onActivityResult treats it either as a Uri to crop or as a thumbnail in the
                // "data" extra.
                Intent intent_c=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent_c,TakePhotoByCamera);
                break;
            case R.id.id_TakePic_P:
                Intent intent_p = new Intent();
                intent_p.setType("image/*");
                intent_p.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent_p,TakePhotoBySdcard);
                break;
            case R.id.id_returnImg:
                // Taps on an empty preview do nothing; the full-size view opens only when a
                // picture exists.
                if(mTakeBitmap!=null)
                    startActivity(new Intent(this, ImageViewAct.class));
                break;
            case R.id.id_delectImg:
                if(mTakeBitmap!=null) {
                    // recycle frees the pixel memory, after which the bitmap can no longer be
                    // drawn. The ImageView is cleared below so it stops referencing the recycled
                    // bitmap.
                    mTakeBitmap.recycle();
                    mTakeBitmap=null;
                }
                mDelectImg.setVisibility(View.GONE);
                mReturnImg.setImageResource(0);

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick, or a result without an Intent, leaves the current picture untouched.
        if(resultCode==RESULT_OK&&data!=null)
        {
            switch (requestCode)
            {
                /*
                * 相机拍摄
                */
                case TakePhotoByCamera:
                    Uri uri=data.getData();
                    if(null!=uri)
                    {
                        // A returned Uri goes to the crop step, and the picture is stored only
                        // when the crop result arrives under request code 200.
                        cropImg(uri);
                        //裁剪图片
                    }
                    else
                    {
                        //有可能有些手机拍完照是没有返回uri的
                        //取出返回的缩略图
                        Bundle bundle=data.getExtras();
                        if(null!=bundle)
                        {
                            // The thumbnail is stored directly and skips the crop, so its size is
                            // whatever the camera app returned rather than 150x150.
                            mTakeBitmap=(Bitmap) bundle.get("data");
                            mDelectImg.setVisibility(View.VISIBLE);
                            mReturnImg.setImageBitmap(mTakeBitmap);
                            //显示在布局里
                        }
                        else
                        {
                            //找不到图片
                            Toast.makeText(getApplicationContext(),"找不到图片",Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case TakePhotoBySdcard:
                    Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
                    cropImg(selectedImage);
                    break;
                // 200 is the request code cropImg uses for the crop.
                case 200:
                    //从裁剪返回的
                    mTakeBitmap = data.getParcelableExtra("data");
                    // The delete button is shown only while a picture is set; the delete handler
                    // hides it again.
                    mDelectImg.setVisibility(View.VISIBLE);
                    mReturnImg.setImageBitmap(mTakeBitmap);
                    break;
            }
        }
    }


    /*
     *   裁剪图片为150x150
     * */
    private void cropImg(Uri uri)
    {
        Intent intent = new Intent();
        // Not every device has an activity for this crop action, which is why the start below is
        // wrapped in a try that reports ActivityNotFoundException.
        intent.setAction("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        // A 1:1 ratio plus an output of 150 by 150 pixels asks for a square image. return-data
        // true asks for that image inline in the result's "data" extra, which case 200 reads.
        intent.putExtra("aspectY", 1);
        //裁剪的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        //是否返回数据
        intent.putExtra("return-data", true);

        try {
            startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可以裁剪图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据图片Uri加载图片，找不到文件时返回null
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        // Returns null when the Uri cannot be opened, through the caught exception. It also
        // returns null when the stream holds no decodable image, since decodeStream returns null
        // then.
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver()
                    .openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*
    *   发送回复信息
    * */
    private void sendReturnMsg(final String msg,final String imgBase64)
    {
        // The filter runs on the main thread before any thread starts. A flagged message therefore
        // causes no network call, and the text stays in the box for editing.
        if(SensitivewordFilter.chekeStringIsContainsSensitive(msg))
        {
            Toast.makeText(this, "回复的内容有敏感词汇，请检查", Toast.LENGTH_SHORT).show();
            return;
        }
        // The application object supplies the server and ou path segments used in both URLs.
        final AppVar app = (AppVar) getApplicationContext();
        // The request is built and sent off the main thread, where Android rejects network access.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String return_content="";
                String unid="";
                String flag="";
                String img="";
                // Each value is URL-encoded because the form body joins fields with & and =.
                // Base64 text contains +, / and =, which would otherwise be misread; a + would
                // decode as a space. A null mUnid or mFlag becomes the text null through
                // String.valueOf.
                try {
                    return_content= URLEncoder.encode(msg,"UTF-8");
                    unid= URLEncoder.encode(String.valueOf(mUnid),"UTF-8");
                    flag= URLEncoder.encode(String.valueOf(mFlag),"UTF-8");
                    img= URLEncoder.encode(imgBase64,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Flags 4 and 5 post to the sign-submit endpoint, with a fixed database path and a
                // hand-built body. Any other flag posts to the plain submit endpoint, whose
                // database path uses the user's ou.
                if(mFlag.equals("4")||mFlag.equals("5"))
                {
                    String url = "http://" + LinkInfo.Host + "/" + app.getServer() + "/" + app.getOu() + "/" +
                            "galdaro_mopcontroller.nsf/CBXsp_saveDocSignSubmit.xsp?form=CBFrm_returnSignManage&db=" +
                            "combestwp/galdaro_wpportal.nsf";
                    //回复内容
                    String params="return_content="+return_content + "&return_img=" + img+"&flag="+flag+"&unid="+unid;

                    Http.sendPost(url, params, ReturnActivity.this, true, new OnHttpResult() {
                        @Override
                        public void onFailure(String errorMsg) {
                            // Both callbacks only hand their result to mHand, so UI work runs on
                            // the main thread whichever thread Http calls them on. A what of 2
                            // carries the error text, and a what of 1 carries the response body.
                            Message message = Message.obtain();
                            message.what = 2;
                            message.obj = errorMsg;
                            mHand.sendMessage(message);
                        }

                        @Override
                        public void onSuccessful(Object obj) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = obj.toString();
                            mHand.sendMessage(message);
                        }
                    });
                }
                else{
                    String url = "http://" + LinkInfo.Host + "/" + app.getServer() + "/" + app.getOu() + "/" +
                            "galdaro_mopcontroller.nsf/CBXsp_saveDocSubmit.xsp?form=CBFrm_returnManage&db=" +
                            app.getOu() + "/galdaro_wpportal.nsf";

                        // The arguments must follow the order of the placeholders in
                        // LinkInfo.sendReturnMsgParams: content, image, unid, flag.
                        Http.sendPost(url, String.format(LinkInfo.sendReturnMsgParams,return_content, img,unid,flag), ReturnActivity.this, true, new OnHttpResult() {
                            @Override
                            public void onFailure(String errorMsg) {
                                Message message = Message.obtain();
                                message.what = 2;
                                message.obj = errorMsg;
                                mHand.sendMessage(message);
                            }

                            @Override
                            public void onSuccessful(Object obj) {
                                Message message = Message.obtain();
                                message.what = 1;
                                message.obj = obj.toString();
                                mHand.sendMessage(message);
                            }
                        });
                }



            }
        }).start();
    }


    /**
     * This field initializer runs while the activity is constructed on the main thread. The
     * no-argument Handler is therefore bound to the main looper, and handleMessage may touch
     * views.
     */
    private Handler mHand=new Handler()
    {
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 1:
                    //optString就算未找到不会报异常
                    L.d("result: "+msg.obj);
                    try {

                        // A body that is not JSON is printed as a stack trace and shown as a failed
                        // reply; the screen stays open.
                        JSONObject result =new JSONObject((String) msg.obj);
                        // optString returns an empty string for a missing key, so a body without
                        // msg counts as a failure instead of throwing.
                        String jf=result.optString("jf");
                        String resultCode =result.optString("msg");
                        String returnCount=result.optString("returnCount");

                        if("true".equals(resultCode))
                        {
                            //成功
                            if(mFlag.equals("0"))
                            {
                                // With flag 0, a returnCount of 2 shows the plain success text.
                                // Any other count shows the points: the body
                                // {"msg":"true","jf":"5","returnCount":"1"} gives 回复成功,积分+5.
                                if(returnCount.equals("2"))
                                    Toast.makeText(ReturnActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(ReturnActivity.this, "回复成功,积分+"+jf, Toast.LENGTH_SHORT).show();
                            }
                            else
                                Toast.makeText(ReturnActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                            // Raises the static PublicFragment.isReload flag. It then drops the
                            // shared picture without recycling it, so the next reply screen starts
                            // with no attachment.
                            PublicFragment.isReload=true;
                            mTakeBitmap=null;
                            finish();
                        }
                        else
                        {
                            //失败
                            Toast.makeText(ReturnActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ReturnActivity.this, "回复失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    //失败
                    Toast.makeText(ReturnActivity.this, msg.obj+"，回复失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
