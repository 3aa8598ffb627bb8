/*
 * Races a login request against each candidate host and makes the fastest one the app's host.
 * getBesturl starts one thread per entry of ipAarray, and each thread stamps its begin and end
 * times into the static arrays at its own index. Three seconds later, a Handler callback on the
 * calling thread compares elapsed times, strips the scheme and writes the winner into bestUrl and
 * LinkInfo.Host. The calling thread needs a Looper for the Handler, and probes still running at
 * that point are ranked last.
 */
package com.galdaro.gxdj.utils;

import android.content.Context;
import android.os.Handler;

import com.galdaro.gxdj.modol.constans.LinkInfo;

import java.io.BufferedReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckBestNetwork {
    public static String bestUrl = "";

    public static void getBesturl(Context context) {
        for (int i = 0; i < ipAarray.length; i++) {
        	 new CheckBestNetwork(i, ipAarray[i], context);
        }

        // Probes may take 2 s to connect plus 2 s to read, so the 3 s wait can end before a slow
        // probe finishes; such entries are caught by the endTime < beginTime check.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				long shortestTime = 0;
				for(int i=0;i<ipAarray.length;i++){
	        		 long beginTime = beginTimeArray[i];
	            	 long endTime = endTimeArray[i];
	            	 long betweenTime = endTime - beginTime;
	            	 // 检测尚未结束的地址不能算作最快
	            	 if (endTime < beginTime) {
	            		 betweenTime = Long.MAX_VALUE;
	            	 }
	            	 L.d(ipAarray[i]+"==>  time:  "+betweenTime);
	            	 // The first entry seeds the minimum; later entries replace it only when
	            	 // strictly faster, so ties keep the earlier host.
	            	 if(i == 0){
	            		 shortestTime = betweenTime;
	            		 bestUrl = ipAarray[i];
	            	 }else{
	            		if(betweenTime < shortestTime){
	            			shortestTime = betweenTime;
	            			bestUrl = ipAarray[i];
	            		}
	            	 }
	             }
				bestUrl = bestUrl.replace("http://", "");
				L.d("bestUrl: "+  bestUrl);
            	LinkInfo.Host = bestUrl;
            	 L.d("LinkInfo.Host:   "+LinkInfo.Host);
			}
		}, 3000);
    }


    static String[] ipAarray = {"http://203.0.113.1","http://203.0.113.2","http://203.0.113.3"};
    /**
     * These arrays are indexed like ipAarray and shared across calls, so a later run overwrites
     * the earlier stamps.
     */
    static long[] beginTimeArray = new long[ipAarray.length];
    static long[] endTimeArray = new long[ipAarray.length];

    /**
     * Index into the timing arrays that this probe writes.
     */
    int belong = 0;

    CheckBestNetwork(int number, final String url, Context context) {
        this.belong = number;
        Runnable networkTask = new Runnable() {
            BufferedReader in = null;
            @Override
            public void run() {
               beginTimeArray[belong] = System.currentTimeMillis();
                try {
                    URL connectUrl = new URL(String.format(LinkInfo.LoginUrl, url) + "&username=USERNAME&password=PASSWORD");

                    HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(2000);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    int code = conn.getResponseCode();
                    // Only a 302 reply, the redirect Base.login treats as a successful login,
                    // records the real end time.
                    if (code == 302) {
                        endTimeArray[belong] = System.currentTimeMillis();
                    }else{
                    	// Other codes add the current time twice, so the end is about double the
                    	// clock value and the elapsed time roughly equals the whole clock value,
                    	// which loses to any 302 reply.
                    	endTimeArray[belong] = System.currentTimeMillis();
                    	endTimeArray[belong] +=System.currentTimeMillis();
                    }
                    L.d(url+"==>  code : "+code);
                }catch(Exception e){
                	L.d(url+"  网络异常>>"+e);
                	// Exceptions use the same doubled end time, ranking a failed host behind every
                	// host that answered with 302.
                	endTimeArray[belong] = System.currentTimeMillis();
                	endTimeArray[belong] +=System.currentTimeMillis();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(networkTask).start();
    }


}
