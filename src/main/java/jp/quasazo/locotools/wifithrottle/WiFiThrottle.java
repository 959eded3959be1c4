/*
 * Main screen of a throttle client. The user picks a server by typing a host and port, by tapping
 * a recent entry, or by tapping a server announced over UDP. A worker thread then opens a TCP
 * connection, and DriveActivity starts if it succeeds. onCreate loads preferences, wires up the
 * lists and buttons, and starts a receive thread that listens on UDP port 3498 while the activity
 * is resumed; it passes each valid announcement to the main thread through shared fields and a
 * Handler. A button click runs ConnectClickAdapter, then ConnectionThread, then ConnectHandler,
 * with m_bConnectSuccess carrying the result and the "recent" preference updated on success. A
 * settings menu edits the model name and the new-sensor flag, and both are saved in the "pref"
 * preferences.
 */
package jp.quasazo.locotools.wifithrottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.UUID;
import java.util.zip.CRC32;

public class WiFiThrottle extends Activity {
	/**
	 * Loaded from the "usenewsensor" preference in onCreate and changed by the settings dialog's
	 * OK button, which saves it back.
	 */
	public static boolean m_bUseNewSensor = false;
	/**
	 * Device label shown in textModel. It is generated once and stored under "model", or replaced
	 * from the settings dialog.
	 */
	public static String m_ModelName;
	private ListView listNotified;
	private ArrayAdapter<String> m_NotifiedListAdapter;
	private TextView textModel;
	private Button buttonConnect;
    private EditText textHost, textPort;
    private ListView listRecent;
    private ArrayAdapter<String> m_RecentListAdapter;
    private ProgressDialog m_ProgDialog;
    /**
     * Holds the connected socket once ConnectionThread succeeds.
     */
    public static Socket m_Socket;
    private UDPReceiveThread m_UDPReceiveThread;
    /**
     * Set in onCreate and onDestroy on the main thread and polled by the receive thread's loop.
     */
    private Boolean m_bExitUDPThread;
    /**
     * True only between onResume and onPause. The receive thread listens only while it is true,
     * and UDPReceiveHandler adds entries only while it is true.
     */
    private Boolean m_bActive = false;
    /**
     * Result of the latest ConnectionThread run. That thread writes it before posting
     * ConnectHandler, which reads it.
     */
    private boolean m_bConnectSuccess = false;
    /**
     * Latest announcement. The receive thread writes these three fields just before posting
     * UDPReceiveHandler, which formats them into the notified list.
     */
    private String m_strNotifiedIP;
    private String m_strNotifiedMachine;
    private int m_nNotifiedPort;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        buttonConnect = (Button)findViewById(R.id.button1);
		textHost = (EditText)findViewById(R.id.editText1);
		textPort = (EditText)findViewById(R.id.editText2);
		textModel = (TextView)findViewById(R.id.textModel);
		listNotified  = (ListView)findViewById(R.id.listView1);
		listRecent = (ListView)findViewById(R.id.listView2);
		
		// プリファレンスを取得
		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
		
		// 最後に接続したサーバの情報をセット
	    String str = pref.getString("server", "");
	    if (str != "") textHost.setText(str);
	    int nValue;
	    // Port 3499 is used until a successful connection has saved its own port.
	    nValue = pref.getInt("port", 3499);
	    textPort.setText(Integer.toString(nValue));
	    
	    // モデル名を設定
	    String strModel = pref.getString("model", "");
	    if (strModel == "") {
	    	// まだモデル名が保存されていないので、IDを付けてモデル名を作成して登録する
	    	UUID id = UUID.randomUUID();
	    	CRC32 crc = new CRC32();
	    	crc.update(id.toString().getBytes());
	    	// The name is brand, model and eight hex digits of the CRC32 of a random UUID string,
	    	// so a CRC of 0x1A2B3C4D gives the suffix " #1A2B3C4D". Because it is saved, later
	    	// launches show the same name.
	    	strModel = Build.BRAND + " " + Build.MODEL +
	    		String.format(" #%08X", crc.getValue());
	    	// プリファレンスに新しく設定されたモデル名を保存する
			SharedPreferences.Editor e = pref.edit();
			e.putString("model", strModel);
			e.commit();
	    }
	    
	    textModel.setText(strModel);
	    m_ModelName = strModel;
	    
	    // 新しいセンサを使用するかどうかを取得
	    m_bUseNewSensor = pref.getBoolean("usenewsensor", false);
	    
	    // 履歴リストを生成
	    m_RecentListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
	    listRecent.setAdapter(m_RecentListAdapter);
	    
	    listRecent.setOnItemClickListener(new ListView.OnItemClickListener() {
	    	// クリックされた時の処理
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // クリックされたアイテムを取得します
	            ListView listView = (ListView) parent;
	            String strClicked = (String) listView.getItemAtPosition(position);
	            
	            try {
	                MessageFormat mf = new MessageFormat("{0}:{1}");
	                Object[] result = mf.parse(strClicked);
	                textHost.setText((String)result[0]);
	                textPort.setText((String)result[1]);
	                buttonConnect.performClick();
	            } catch (ParseException e) {
	            }
	        }
	    });
	    
	    // 接続ボタンクリック時の処理を追加
		buttonConnect.setOnClickListener(new ConnectClickAdapter());
		
		// UDP受信通知リストを生成
		m_NotifiedListAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
		listNotified.setAdapter(m_NotifiedListAdapter);
		
		listNotified.setOnItemClickListener(new ListView.OnItemClickListener() {
        	// クリックされた時の処理
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // クリックされたアイテムを取得します
                ListView listView = (ListView) parent;
                String strClicked = (String) listView.getItemAtPosition(position);
                
                try {
                    MessageFormat mf = new MessageFormat("{0}:{1} / {2}");
                    Object[] result = mf.parse(strClicked);
                    textHost.setText((String)result[0]);
                    textPort.setText((String)result[1]);
                    buttonConnect.performClick();
                } catch (ParseException e) {
                }
            }
        });
		
		m_bExitUDPThread = false;
        // The Handler is created here on the main thread, so the posted UDPReceiveHandler runs
        // there and can touch the list adapter.
        m_UDPReceiveThread = new UDPReceiveThread(new Handler(), new UDPReceiveHandler()); 
        m_UDPReceiveThread.start();
    }
    
    @Override
    public void onDestroy() {
        // The receive thread sees this between packets, after its one-second receive timeout or
        // after its one-second sleep, and then closes its socket and ends.
        m_bExitUDPThread = true;
        try {
        	// Blocks until the receive thread notices the flag, which can take about a second.
        	m_UDPReceiveThread.join();
        } catch (Exception e) {
        	
        }
    	super.onDestroy();
    }
 
    @Override
    protected void onResume() {
    	// プリファレンスを取得
    	SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);

    	// 履歴リストを復帰
    	m_RecentListAdapter.clear();
    	String[] astrRecents;
    	astrRecents = pref.getString("recent", "").split("/");
    	if (astrRecents.length > 0) {
    		for (int i = 0; i < astrRecents.length; i++) {
    			try {
	                MessageFormat mf = new MessageFormat("{0}:{1}");
	                Object[] result = mf.parse(astrRecents[i]);
	                String newstr = ((String)result[1]) + ":" + ((String)result[0]);
	                // An entry already shown is not added a second time.
	                if (m_RecentListAdapter.getPosition(newstr) == -1) {
	                	// Once six entries are present the older ones that follow are skipped, so
	                	// the list never holds more than six.
	                	if (m_RecentListAdapter.getCount() > 5) {
	                		break;
	                	}
	                	m_RecentListAdapter.add(newstr);
	                }
	            } catch (ParseException e) {
	            }
	        }
    	}
    	
    	// ソフトキーボードを隠す
    	InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
    	inputMethodManager.hideSoftInputFromWindow(textHost.getWindowToken(), 0);  	
    	
    	// Set after the list is rebuilt. From here the receive thread binds its socket again on
    	// its next pass.
    	m_bActive = true;
    	
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The receive thread stops listening once its current receive returns. Announcements
		// already posted are dropped by UDPReceiveHandler's own check of this flag.
		m_bActive = false;
		super.onPause();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the one matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, "設定");
		
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == 2) {
    		// 設定ダイアログを表示
    		// レイアウトファイルよりViewを生成
            LayoutInflater factory = LayoutInflater.from(this);
            // xmlで用意したレイアウトを指定。
            final View inputView = factory.inflate(R.layout.inputdlg, null);
            
            // ダイアログの作成
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(R.string.inputdlg);
            bld.setView(inputView);
            bld.setPositiveButton("OK", new InputDlgOKClickAdapter());
            bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton){
                	// 何もしない
                }
            });
            m_InputDlg = bld.create();
            // The controls are filled only after show(), once the dialog's content view exists.
            // Cancel closes the dialog and leaves both settings unchanged.
            m_InputDlg.show();
            
            // コントロールの内容を設定
            EditText edit = (EditText)m_InputDlg.findViewById(R.id.inputDlgEdit);
            edit.setText(m_ModelName);
            CheckBox check = (CheckBox)m_InputDlg.findViewById(R.id.checkBox1);
            check.setChecked(m_bUseNewSensor);
    	}

    	return super.onOptionsItemSelected(item);
    }
    
	/**
     * UDP受信用スレッド
     */
    class UDPReceiveThread extends Thread {
    	/**
         * コンストラクタ
         * 
         * @param _handler
         * @param _listener
         */
    	public UDPReceiveThread(Handler _handler, Runnable _listener) {
    		this.m_Handler = _handler;
    		this.m_Listener = _listener;
    	}
    	
        @Override
		public void run() {
        	// Loops until onDestroy sets the exit flag. While the activity is paused, each pass
        	// only sleeps for one second.
        	while (!m_bExitUDPThread) {
        		if (m_bActive) {
        			DatagramSocket receiveSocket = null;
        			try {
        				// A new socket is bound to port 3498 on every pass. receive() waits at most
        				// one second, so the exit and active flags are seen again after a packet,
        				// the timeout or an error.
        				receiveSocket = new DatagramSocket(3498);
        				receiveSocket.setSoTimeout(1000);
        				byte[] receiveBuffer = new byte[136];
        				DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        				receiveSocket.receive(receivePacket);
        				
        				// Packet layout in the 136-byte buffer: IP text from offset 0, machine
        				// name text from offset 20, then at offset 120 four big-endian ints giving
        				// the IP length, the name length, the port and a CRC32. A shorter packet
        				// leaves the rest of the fresh buffer as zeros.
        				ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer, 120, 16);
        				buffer.order(ByteOrder.BIG_ENDIAN);
        				int cbIP = buffer.getInt();				// IPアドレス文字列の長さ
        				int cbMachine = buffer.getInt();		// 端末名文字列の長さ
        				int nPort = buffer.getInt();			// ポート番号
        				int nCRC1 = buffer.getInt();			// CRC32
        				
        				CRC32 crc = new CRC32();
        				// The checksum covers bytes 0 to 131, everything before the CRC field
        				// itself. Casting the long result to int keeps its low 32 bits, matching
        				// the signed int read from the packet: 0xFFFFFFFF becomes -1 on both
        				// sides.
        				crc.update(receiveBuffer, 0, 132);
        				int nCRC2 = (int)crc.getValue();
        				
        				if (nCRC1 == nCRC2) {
        					// A negative length or one running past the buffer throws
        					// IndexOutOfBoundsException here, and the catch below drops the
        					// packet.
        					String strIP = new String(receiveBuffer, 0, cbIP, "utf-8");
        					String strMachine = new String(receiveBuffer, 20, cbMachine, "utf-8");
        					
        					// Checked again because the activity may have paused while receive()
        					// was waiting.
        					if (m_bActive) {
        						m_strNotifiedIP = strIP;
        						m_strNotifiedMachine = strMachine;
        						m_nNotifiedPort = nPort;
        						// The listener runs on the main thread and reads the three fields
        						// written just above.
        						m_Handler.post(m_Listener);
        					}
        				}
        			} catch (Exception e) {
        				
        			} finally {
        				// 次の受信で同じポートを使えるようにソケットを閉じる
        				if (receiveSocket != null) {
        					receiveSocket.close();
        				}
        			}
        		} else {
	    			try {
	    				Thread.sleep(1000);
	    			} catch (Exception e) {
	    				
	    			}
	    		}
        	}
		}
        
        /**
         * Bound to the main thread, since it was created in onCreate.
         */
        private Handler m_Handler;
        
        /**
         * メインハンドラの呼び出しリスナ
         */
        private final Runnable m_Listener;
    }
    
	/**
     * UDP受信デリゲート
     */
    class UDPReceiveHandler implements Runnable {
        @Override
        public void run() {
        	if (m_bActive) {
        		// Builds the same "ip:port / machine" text that the notified list's click handler
        		// parses. A repeated announcement from the same server produces an identical
        		// string, so it adds no second row.
        		String newstr = m_strNotifiedIP + ":" + m_nNotifiedPort + " / " + m_strNotifiedMachine;
        		if (m_NotifiedListAdapter.getPosition(newstr) == -1) {
	            	m_NotifiedListAdapter.add(newstr);
	            }
	        }
        }
    }
    
    /**
     * ダイアログの入力値を保存
     *
     */
    class InputDlgOKClickAdapter implements DialogInterface.OnClickListener {
		@Override
        public void onClick(DialogInterface dialog, int which) {
			boolean bChanged = false;
			// ダイアログの内容を取得
	    	final CheckBox check = (CheckBox)m_InputDlg.findViewById(R.id.checkBox1);

	    	// The checkbox counts as a change only when it differs from the current flag.
	    	if (check.isChecked() != m_bUseNewSensor) {
	    		m_bUseNewSensor = check.isChecked();
	    		bChanged = true;
	    	}
	    	
	        EditText edit;
	        edit = (EditText)m_InputDlg.findViewById(R.id.inputDlgEdit);

        	// EditTextから文字列を取得
        	String str = edit.getText().toString();
        	// An empty name keeps the current one. Any non-empty text counts as a change, even if
        	// it equals the old name.
        	if (str.length() > 0) {
        		m_ModelName = str;
        		textModel.setText(m_ModelName);
        		bChanged = true;
        	}
        	
        	// Both values are written together, so nothing is saved only when the checkbox is
        	// unchanged and the name field is empty.
        	if (bChanged) {
        		// プリファレンスを取得
        		SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        		// プリファレンスに保存する
        		SharedPreferences.Editor e = pref.edit();
        		e.putString("model", m_ModelName);
        		e.putBoolean("usenewsensor", m_bUseNewSensor);
        		e.commit();
        	}
        }
    }
    
    /**
     * Set each time the settings menu item opens the dialog. The OK adapter reads the dialog's
     * controls through it.
     */
    Dialog  m_InputDlg = null;
    
    /**
     * 接続ボタンクリック時のアダプタ
     *
     */
    class ConnectClickAdapter implements View.OnClickListener {
    	public void onClick(View v) {
    		// ソフトキーボードを隠す
        	InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
        	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        
    		// EditTextから文字列を取得
    		String strHost = textHost.getText().toString();
    		String strPort = textPort.getText().toString();
    		// Both fields must be non-empty before the port is parsed.
    		if (strHost.length() == 0 | strPort.length() == 0) {
    			AlertDialog.Builder alt = new AlertDialog.Builder(WiFiThrottle.this);
	            alt.setMessage("ホスト名とポートを指定してください。");
	            alt.setNeutralButton("OK", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int button){
	                	// 何もしない
	                }
	            });
	            alt.show();
    		} else {
    			// EditTextから数値を取得
                int nPort;
                try {
                	nPort = Integer.parseInt(strPort);
                } catch (NumberFormatException e) {
                	// A port that is not a number is out of range too.
                	nPort = -1;
                }
                // The range is inclusive: "1000" and "65535" pass, while "999", "65536" or "abc"
                // show the error.
                if (nPort < 1000 || nPort > 65535) {
                	AlertDialog.Builder alt = new AlertDialog.Builder(WiFiThrottle.this);
            		alt.setMessage("指定されたポート番号が不正です。1000から65535の範囲で指定してください。");
            		alt.setNeutralButton("OK", new DialogInterface.OnClickListener(){
	                	public void onClick(DialogInterface dialog, int button){
		                    // 何もしない
		                }
		            });
		            alt.show();
                } else {
                	// 別スレッドで接続を試みる
        			m_ProgDialog = new ProgressDialog(WiFiThrottle.this);
        			m_ProgDialog.setIndeterminate(true);
        			m_ProgDialog.setMessage("接続しています...");
        			// Not cancelable, so it stays up until ConnectHandler dismisses it after the
        			// thread posts back.
        			m_ProgDialog.setCancelable(false);
        			m_ProgDialog.show();
        	        ConnectionThread thr = new ConnectionThread(m_Handler, new ConnectHandler(), strHost, nPort);
        	        thr.start();
                }
    		}
    	}
    	
        /**
         * Created when the adapter is built in onCreate on the main thread, so the posted
         * ConnectHandler runs on the main thread.
         */
        private final Handler m_Handler = new Handler();
    }
    
    /**
     * 別スレッドで通信を行うためのクラス
     */
    class ConnectionThread extends Thread {
        /**
         * コンストラクタ
         * 
         * @param _handler
         * @param _listener
         */
        public ConnectionThread(Handler _handler, Runnable _listener, String strHost, int nPort) {
            this.m_Handler = _handler;
            this.m_Listener = _listener;
            this.m_StrHost = strHost;
            this.m_nPort = nPort;
        }
        
        @Override
        public void run() {
        	// Reset first, so a failure anywhere below, caught at the end, reports failure.
        	m_bConnectSuccess = false;
        	
        	try {
    			// connect gives up after 5000 ms. A timeout, an unresolved host or a refused
    			// connection throws and skips everything up to the post.
    			Socket sock = new Socket();
                if (sock != null) {
                	// 通信の待ち時間は5秒とする
                	sock.connect(new InetSocketAddress(m_StrHost, m_nPort), 5000);
                	
                	// 接続したのでソケットを保存
                	m_Socket = sock;
                	
                	// 履歴の内容を更新
                	SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                	// Stored form is "port:host", the reverse of the shown form.
                	String strConnection = m_nPort + ":" + m_StrHost;
                	String strRecentOrg = pref.getString("recent", "");
                	{
                		String strRecent = strRecentOrg;
                		String[] astrRecents = strRecent.split("/");
                		Boolean bFound = false;
                		if (astrRecents.length > 0) {
                    		for (int i = 0; i < astrRecents.length; i++) {
                    			if (astrRecents[i].equals(strConnection)) {
                    				bFound = true;
                    				break;
                    			}
                    		}
                    	}
                		
                		if (!bFound) {
                			// 新しく接続したものが必要なので登録
                			if (strRecent.length() != 0) {
                				strRecent += "/";
                			}
                			strRecent += strConnection;
                		}
                	}
                	
                	// 履歴リストの内容から保存する文字列を作成
                	strRecentOrg = "";
                	for (int i = 0; i < m_RecentListAdapter.getCount(); i++) {
                		try {
   			                MessageFormat mf = new MessageFormat("{0}:{1}");
   			                Object[] result = mf.parse(m_RecentListAdapter.getItem(i));
   			                String strAdd = ((String)result[1]) + ":" + ((String)result[0]);
   			                if (!strAdd.equals(strConnection)) {
   			                	if (strRecentOrg.length() > 0) {
   			                		strRecentOrg += "/";
   			                	}
   			                	strRecentOrg += strAdd;
   			                }
   			            } catch (ParseException e) {
   			            }
                	}
                	// With an empty list this leaves a trailing "/", which String.split drops when
                	// onResume reads it back.
                	strRecentOrg = strConnection + "/" + strRecentOrg;

                	SharedPreferences.Editor e = pref.edit();
                	e.putString("recent", strRecentOrg);
                	// Saving server and port makes the next launch prefill the fields with this
                	// connection.
                	e.putString("server", m_StrHost);
                	e.putInt("port", m_nPort);
                	e.commit();
                	
                	// 結果保存
                	m_bConnectSuccess = true;
                }
    		} catch (Exception e) {
    			// 何もしない
    		}
        	// Posted on success and failure alike, so the progress dialog is always dismissed.
        	m_Handler.post(m_Listener);
    	}
        
        /**
         * ホスト名
         */
        private String m_StrHost;
        
        /**
         * ポート番号
         */
        private int m_nPort = 0;
        
        private Handler m_Handler;
        
        /**
         * メインハンドラの呼び出しリスナ
         */
        private final Runnable m_Listener;
    }
    
    /**
     * 接続終了デリゲート
     */
    class ConnectHandler implements Runnable {
        @Override
        public void run() {
        	// プログレスを閉じる
        	m_ProgDialog.dismiss();
        	m_ProgDialog = null;
        	
        	// On success DriveActivity starts, and this activity's onPause then stops UDP
        	// listening. On failure an alert is shown.
        	if (m_bConnectSuccess) {
        		// 接続できたのでDriveActiviyを開く
        		Intent intent = new Intent(getApplicationContext(), DriveActivity.class);
        		startActivity(intent);
        	} else {
        		// 接続できなかったので、ダイアログを表示
        		AlertDialog.Builder alt = new AlertDialog.Builder(WiFiThrottle.this);
	            alt.setMessage("接続できませんでした");
	            alt.setNeutralButton("OK", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int button){
	                	// 何もしない
	                }
	            });
	            alt.show();
        	}
        }
    }
    
}
