/*
 * Drives one locomotive slot on a remote controller over the socket held in WiFiThrottle.m_Socket.
 * onCreate wraps that socket in a writer and reader, and every command writes one CRLF-terminated
 * line and then reads one reply line. AcquireClick gets a slot number into the static m_nSlot,
 * where -1 means none, and UpdateControls enables the throttle widgets only while one is held.
 * Speed reaches SetSlotSpeed through the seek bar, whether it moves by touch, volume keys,
 * setProgress or the 200 ms timer stepping it by the tilt values that onSensorChanged computes.
 * The same timer advances a fast-clock display and fetches the clock again every 30 seconds.
 * onDestroy frees the slot, stops the timer and closes the socket.
 */
package jp.quasazo.locotools.wifithrottle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class DriveActivity extends Activity implements SensorEventListener
{
    // ソケット通信関連
    public static int m_nSlot = -1;		// スロット
    /**
     * Both streams wrap the shared socket. Requests and replies are strictly paired, so each write
     * is followed by a readLine; a reply left unread would be taken as the answer to the next
     * command.
     */
    BufferedWriter m_OutStream;
    BufferedReader m_InStream;
    
    /**
     * Holds a 4x4 matrix, a size SensorManager.getRotationMatrix and remapCoordinateSystem accept.
     */
    private static final int MATRIX_SIZE = 16;

    // 画面部品
    private EditText m_EditAddress;	// アドレス入力欄
    private Button m_ButtonReverse;	// リバースボタン
    private Button m_ButtonStop;	// 停止ボタン
    private Button m_ButtonAcquire;  // 確保/解放ボタン
    private Button m_ButtonPowerOn;  // 電源ONボタン
    private Button m_ButtonPowerOff;  // 電源OFFボタン
    /**
     * The array index is the function number 0 to 8 sent in SETFUNCTION and read in GetFunctions.
     */
    private ToggleButton[] m_aFunctionToggles;
    private CheckBox m_CheckSensor;	// 「センサを利用する」チェックボックス
    private SeekBar m_SeekBar;		// スロットルのシークバー
    private TextView m_LabelSensorX;		// センサーの状態1
    private TextView m_LabelSensorY;		// センサーの状態2
    private TextView m_LabelSensorZ;		// センサーの状態3
    private TextView m_LabelSpeed;  // 現在の速度
    /**
     * Both are speed steps per 200 ms timer tick. onSensorChanged sets them, the timer reads them,
     * and UnregisterSensor zeroes them. When both are positive, the brake wins.
     */
    private int m_nSetAccel = 0;    // 加速度(傾き)
    private int m_nSetBrake = 0;    // 減速度(傾き)
    private SensorManager m_SensorManager;
    private Timer m_Timer = null;	// アイドル処理のためのタイマー
    /**
     * Starts at -1 so the first SetSlotSpeed call always sends, even for speed 0.
     */
    private int m_nPrevSpeed = -1;  // 過去の速度
    
    /**
     * Holds the controller's fast-clock reading as of m_lFastClockBase. A rate of 0 stops the
     * timer from redrawing the clock.
     */
    private int m_nFastClockRate = 0;
    private int m_nFastClockHour = 0;
    private int m_nFastClockMinute = 0;
    private int m_nFastClockSecond = 0;
    private long m_lFastClockBase;

    /**
     * Reused on every sensor event instead of being allocated for each one.
     */
    private float[] m_RotationMatrix = new float[MATRIX_SIZE];
    private float[] m_InclinationMatrix = new float[MATRIX_SIZE];
    private float[] m_ResultMatrix = new float[MATRIX_SIZE];
    private float[] m_OrientationValues = new float[3];
    private float[] m_MagneticValues = new float[3];
    private float[] m_AccelerometerValues = new float[3];
    
    /**
     * Both must be true, set by events received after the last RegisterSensor, before the
     * magnetic/accelerometer path computes an orientation.
     */
    private boolean m_bMagneticReceived;
    private boolean m_bAccelerometerReceived;
    /**
     * Both mean a listener is registered. The orientation-sensor path also sets m_IsMagSensor, so
     * UnregisterSensor releases that case too.
     */
    private boolean m_IsMagSensor;
    private boolean m_IsAccSensor;
    
    private long m_lLastSensorProcessTick = 0;		// センサーの処理間隔制御用

    /**
     * Each queue keeps a sliding window of at most 20 readings in degrees.
     */
    private Queue<Integer> m_DegXQue = new LinkedList<Integer>();
    private Queue<Integer> m_DegYQue = new LinkedList<Integer>();
    private Queue<Integer> m_DegZQue = new LinkedList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.sub1);

        m_EditAddress = (EditText)findViewById(R.id.editText1);
        m_ButtonReverse = (Button)findViewById(R.id.button1);
        m_ButtonStop = (Button)findViewById(R.id.button2);
        m_ButtonAcquire = (Button)findViewById(R.id.button3);
        m_CheckSensor = (CheckBox)findViewById(R.id.checkSensor);
        m_LabelSensorX = (TextView)findViewById(R.id.textSensorX);
        m_LabelSensorY = (TextView)findViewById(R.id.textSensorY);
        m_LabelSensorZ = (TextView)findViewById(R.id.textSensorZ);
        m_LabelSpeed = (TextView)findViewById(R.id.textSpeed);
        m_SeekBar = (SeekBar)findViewById(R.id.seekBarSpeed);
        m_ButtonPowerOn = (Button)findViewById(R.id.ButtonPowerOn);
        m_ButtonPowerOff = (Button)findViewById(R.id.ButtonPowerOff);
        
        // Nine toggles map to functions F0 to F8, matching the nine states GetFunctions expects.
        m_aFunctionToggles = new ToggleButton[9];
        m_aFunctionToggles[ 0 ] = (ToggleButton)findViewById( R.id.toggleF00 );
        m_aFunctionToggles[ 1 ] = (ToggleButton)findViewById( R.id.toggleF01 );
        m_aFunctionToggles[ 2 ] = (ToggleButton)findViewById( R.id.toggleF02 );
        m_aFunctionToggles[ 3 ] = (ToggleButton)findViewById( R.id.toggleF03 );
        m_aFunctionToggles[ 4 ] = (ToggleButton)findViewById( R.id.toggleF04 );
        m_aFunctionToggles[ 5 ] = (ToggleButton)findViewById( R.id.toggleF05 );
        m_aFunctionToggles[ 6 ] = (ToggleButton)findViewById( R.id.toggleF06 );
        m_aFunctionToggles[ 7 ] = (ToggleButton)findViewById( R.id.toggleF07 );
        m_aFunctionToggles[ 8 ] = (ToggleButton)findViewById( R.id.toggleF08 );
        
        try
        {
        	// ソケット接続用ストリームの取得
        	m_OutStream = new BufferedWriter(new OutputStreamWriter(WiFiThrottle.m_Socket.getOutputStream()));
        	m_InStream = new BufferedReader(new InputStreamReader(WiFiThrottle.m_Socket.getInputStream()));
        }
        
        catch( Exception e )
        {
        	// 取得に失敗した場合はストリームを無効にする。
        	m_OutStream = null;
        	m_InStream = null;
        }
        
        // Logic Controllerにこのタイトル名表示/変更を要求
        try
        {
        	// Asks the controller to show the model name. The reply is read only to keep the
        	// stream in step.
        	m_OutStream.write( "SETTITLE " + WiFiThrottle.m_ModelName + "\r\n" );
        	m_OutStream.flush();
        	
        	// 単にレスポンスを読み捨てる
        	m_InStream.readLine();
        }
        
        catch( Exception e )
        {
        	// 書き込み・読み込みの例外は無視する
        }
        
        SharedPreferences pref = getSharedPreferences( "pref", Context.MODE_PRIVATE );
        // Address 3 is used when none has been saved yet.
        m_EditAddress.setText( Integer.toString( pref.getInt( "address", 3 ) ) );
        
        // センサーを管理するオブジェクトを取得する。
        m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        // Widgets start disabled until a slot is acquired. With no sensor flags set, the
        // UnregisterSensor call inside only clears labels and tilt steps.
        UpdateControls( false );
        
        // Progress, and so the speed sent in SETSPEED, ranges from 0 to 99.
        m_SeekBar.setMax( 99 );

        m_ButtonReverse.setOnClickListener(new ReverseClick());
        m_ButtonStop.setOnClickListener(new StopClick());
        m_ButtonAcquire.setOnClickListener(new AcquireClick());
        m_CheckSensor.setOnClickListener( new CheckSensorClick() );
        for (ToggleButton toggle : m_aFunctionToggles)
        {
        	toggle.setOnCheckedChangeListener(new CheckedChangeLister());
        }
        // onProgressChanged fires for touch, volume keys, timer steps and setProgress alike, so
        // every speed source goes through SetSlotSpeed. The repeat in onStopTrackingTouch is
        // dropped there by m_nPrevSpeed.
        m_SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
        	{
        		SetSlotSpeed( progress );
        	}

        	public void onStartTrackingTouch( SeekBar seekBar )
        	{
        	}
        	
        	public void onStopTrackingTouch( SeekBar seekBar )
        	{
        		SetSlotSpeed( seekBar.getProgress() );
        	}
        });
        
        // Power commands are enabled regardless of slot state, since UpdateControls never disables
        // these buttons.
        m_ButtonPowerOn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                try
                {
                    m_OutStream.write( "SETPOWER 1\r\n" );
                    m_OutStream.flush();
                    
                    // 単にレスポンスを読み捨てる
                    m_InStream.readLine();
                }

                catch( Exception e )
                {
                }
            }
        });
        
        m_ButtonPowerOff.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                try
                {
                    m_OutStream.write( "SETPOWER 0\r\n" );
                    m_OutStream.flush();
                    
                    // 単にレスポンスを読み捨てる
                    m_InStream.readLine();
                }

                catch( Exception e )
                {
                }
            }
        });
        
        // 最初にタイトルに表示するのは「倍速時計未使用」
        setTitle( "(倍速時計未使用)" );
        // Gets the first fast-clock reading before the timer starts extrapolating from it.
        UpdateFastClock();

        // The Timer runs on a daemon thread. The Handler is created here on the UI thread, so the
        // posted Runnable can touch widgets safely.
        m_Timer = new Timer(true);
        final Handler handler = new Handler();
        m_Timer.schedule(new TimerTask() {				// スレッドを使わずに周期的な処理を行う
            @Override
            public void run()
            {
                handler.post(new Runnable() {			// post()を利用してUIスレッドを処理する
                    @Override
                    public void run()
                    {
                    	// onDestroy sets m_Timer to null, so runnables still queued after cancel()
                    	// do nothing.
                    	if (m_Timer != null)
                    	{
                    	    // The tilt steps only apply with the sensor box checked and a slot
                    	    // held. For example, m_nSetAccel = 2 raises progress by 2 per tick,
                    	    // which is 10 per second, clamped at 99.
                    	    if (m_CheckSensor.isChecked() && m_SeekBar.isEnabled()) {
                    	        if (m_nSetBrake > 0) {
                                    m_SeekBar.incrementProgressBy( -m_nSetBrake );
                    	        } else if (m_nSetAccel > 0) {
                    	            m_SeekBar.incrementProgressBy(m_nSetAccel);
                    	        }
                    	    }
                    		
                    		// Measures real time since the last fetch, or since the last attempt,
                    		// because UpdateFastClock resets the base before asking.
                    		long lTimeElapse = System.currentTimeMillis() - m_lFastClockBase;
                    		if (m_nFastClockRate > 0)
                    		{
                    			Calendar cal = Calendar.getInstance();
                    			// Rebuilds the stored time on a fixed date and adds scaled elapsed
                    			// time. For example, 10:00:00 at rate 60 after 2000 ms gives
                    			// 10:00:00 plus 120000 ms, which is 10:02:00.
                    			cal.set( 2000, Calendar.JANUARY, 1, m_nFastClockHour, m_nFastClockMinute, m_nFastClockSecond);
                    			cal.set(Calendar.MILLISECOND, 0);
                    			long lNewTime = cal.getTimeInMillis() + m_nFastClockRate * lTimeElapse;
                    			cal.setTimeInMillis( lNewTime );
                    			Date newDate = cal.getTime();
                    		    
                    			ShowFastClock( m_nFastClockRate, newDate.getHours(), newDate.getMinutes(), newDate.getSeconds() );
                    		}
                    		
                    		// 30秒ごとに倍速時計の値をコントローラから取得し直す。
                    		if (lTimeElapse > 30000L)
                    		{
                    			// The base is reset even when the fetch fails, so a failed fetch
                    			// is retried 30 seconds later rather than on every tick.
                    			UpdateFastClock();
                    		}
                    		
                    	}
                    }
                });
            }
        }, 200, 200 );		// 200msec周期
    }
    
    public void UpdateFastClock()
    {
    	// Set before the request so a failed request still restarts the 30-second wait.
    	m_lFastClockBase = System.currentTimeMillis();
        
        int[] arFastClock = GetFastClock();
        
        if (arFastClock != null)
        {
        	// GetFastClock drops the status token, so indices 0, 2, 3 and 4 here are reply tokens
        	// 1, 3, 4 and 5: rate, hour, minute and second.
        	m_nFastClockRate = arFastClock[ 0 ];
            m_nFastClockHour = arFastClock[ 2 ];
            m_nFastClockMinute = arFastClock[ 3 ];
            m_nFastClockSecond = arFastClock[ 4 ];
        	// Set again after the reply so the round-trip time isn't counted as clock time.
        	m_lFastClockBase = System.currentTimeMillis();
        }
        else
        {
        	// Without a fresh reading the old time would be shown again, so the clock stops.
        	m_nFastClockRate = 0;
        }
    }
    
    public void ShowFastClock( int nRate, int nHour, int nMinute, int nSecond )
    {
		// Pads each part to two digits. For example, rate 60 at 9:05:03 shows "09:05:03" followed
		// by the rate in parentheses.
		DecimalFormat twoDigits = new DecimalFormat("00");
		String strTime =
			twoDigits.format( nHour ) + ":" +
			twoDigits.format( nMinute ) + ":" +
			twoDigits.format( nSecond ) +
			( ( nRate > 0 ) ? " (" + Integer.toString( nRate ) + "倍)" : " (停止)" );
		
		if (getTitle() != strTime)
		{
	        setTitle( strTime );
		}
    }
    
    /**
     * スロットの解放
     */
    public void FreeSlot()
    {
        // FREESLOT is sent only for a held slot. The slot is marked free afterwards even if
        // sending fails.
        if (m_nSlot != -1)
        {
	        try
	        {
	        	m_OutStream.write( "FREESLOT " + m_nSlot + "\r\n" );
	        	m_OutStream.flush();
	        	
	        	// 単にレスポンスを読み捨てる
	        	m_InStream.readLine();
	        }
	        
	        catch( Exception e )
	        {
	        }
        }
        
        // 成否に関わらず下記の処理を行う
        m_nSlot = -1;
    }
    
    @Override
    public void onDestroy()
	{
    	// The slot is freed first, because FREESLOT needs the streams that are cleared and closed
    	// below.
    	FreeSlot();
    	
		// アイドル処理タイマーの停止
		if (m_Timer != null)
		{
			m_Timer.cancel();
		}
		m_Timer = null;
		
		// 通信用パラメータの解放
	    m_OutStream = null;
	    m_InStream = null;
	    try
	    {
	    	WiFiThrottle.m_Socket.close();
	    }
	    
	    catch( Exception e )
	    {
	    	
	    }
	    // Clears the shared socket reference so no later code reuses the closed socket.
	    WiFiThrottle.m_Socket = null;
	    
    	super.onDestroy();
	}

    /**
     * スロットルを操作できるようにコントロール群を有効にする
     * 
     * @param bAcquired true:スロットを確保してコントロールを有効にする。 false:コントロール群を無効にする。
     */
    public void UpdateControls( Boolean bAcquired )
    {
        // The true branch enables driving and locks the address, because the held slot belongs to
        // the address it was allocated for.
        if( bAcquired == true )
        {
            m_ButtonReverse.setEnabled( true );
            m_ButtonStop.setEnabled( true );
            m_CheckSensor.setEnabled( true );
            m_SeekBar.setEnabled( true );
            m_EditAddress.setEnabled( false );
            // TYPE_NULL also keeps the soft keyboard from opening on the locked field.
            m_EditAddress.setInputType( InputType.TYPE_NULL );

            m_ButtonAcquire.setText( "解放" );

            for (ToggleButton e : m_aFunctionToggles)
            {
                e.setEnabled( true );
            }
            
        	// Restarts tilt control if the box was left checked from an earlier slot.
        	if ( m_CheckSensor.isChecked() )
        	{
                RegisterSensor();
        	}
            
            // Loads the slot's current speed. setProgress triggers onProgressChanged, which sends
            // it back through SetSlotSpeed only if it differs from m_nPrevSpeed.
            m_SeekBar.setProgress( GetSlotSpeed() );
            // setChecked calls in GetFunctions fire CheckedChangeLister for each toggle whose
            // state changes, which then sends SETFUNCTION for it.
            GetFunctions();
        }
        else
        {
            m_ButtonReverse.setEnabled( false );
            m_ButtonStop.setEnabled( false );
            m_CheckSensor.setEnabled( false );
            m_SeekBar.setEnabled( false );
            m_EditAddress.setEnabled( true );
            // Restores numeric entry when the address can be edited again.
            m_EditAddress.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );

            m_ButtonAcquire.setText( "接続" );

            for (ToggleButton e : m_aFunctionToggles)
            {
                e.setEnabled( false );
            }
            // Releasing the slot also stops tilt control and clears its labels and steps.
            UnregisterSensor();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch(event.getAction())
        {
        case KeyEvent.ACTION_DOWN:
            switch(event.getKeyCode())
            {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys move the speed by 2 per press while a slot is held (seek bar enabled).
                // Only their key-down is consumed; all other events go to the default handling.
                if (m_SeekBar.isEnabled()) m_SeekBar.incrementProgressBy( 2 );
                return( true );

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (m_SeekBar.isEnabled()) m_SeekBar.incrementProgressBy( -2 );
                return( true );
            }
        }

        return( super.dispatchKeyEvent( event ) );
    }

    /**
     * Sends the slot currently held. The button is enabled only while m_nSlot is set.
     */
    class ReverseClick implements View.OnClickListener {
        public void onClick(View v) {
            // ドライブ画面でReverseボタンがクリックされたので・・・

            // 方向転換"REVERSE スロット番号"を送信する。
        	try
        	{
	        	m_OutStream.write( "REVERSE " + m_nSlot + "\r\n" );
	        	m_OutStream.flush();
	        	
	        	// 単にレスポンスを読み捨てる
	        	m_InStream.readLine();
        	}
        	
        	catch( Exception e )
        	{
        	}
        }
    }

    class StopClick implements View.OnClickListener {
        public void onClick(View v) {
            // ドライブ画面で緊急停止ボタンがクリックされたので・・・
            try
            {
                // Zero progress sends SETSPEED with 0 through the seek-bar listener. Unchecking
                // the box and unregistering keep tilt from raising the speed again.
                m_SeekBar.setProgress(0);
                m_CheckSensor.setChecked(false);
                UnregisterSensor();
            }
            catch(Exception e)
            {
            }
        	
        }
    }

    /**
     * One button both acquires and releases, chosen by whether m_nSlot is -1.
     */
    class AcquireClick implements View.OnClickListener {

        public void onClick(View v) {
            // ドライブ画面で確保/解放ボタンがクリックされたので・・・

            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard left open from editing the address.
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
            if (m_nSlot != -1)
            {
                FreeSlot();
            	UpdateControls( false );
            }
            else
            {
            	int nAddress;
            	try
            	{
            		// Non-numeric input becomes -1, so it fails the range check below along with
            		// values like 10000.
            		nAddress = Integer.parseInt( m_EditAddress.getText().toString() );
            	}
            	catch( NumberFormatException e )
            	{
            		// 数値として解釈できない入力は不正なアドレスとして扱う
            		nAddress = -1;
            	}
            	
            	// Only addresses 0 to 9999 are requested. For example, "3" sends "ALLOCSLOT 3",
            	// while "12345" shows the warning.
            	if (nAddress >= 0 && nAddress <= 9999)
            	{
		            try
		            {
		            	// Logic Controllerにこのアドレスのスロット確保の要求
		            	m_OutStream.write( "ALLOCSLOT " + nAddress + "\r\n" );
		            	m_OutStream.flush();
		            	
		            	// スロット番号を戻す
		            	String strRet = m_InStream.readLine();
		            	// The reply must be a bare integer. A non-numeric or missing reply throws
		            	// and is treated as failure.
		            	m_nSlot = Integer.parseInt( strRet );
		            }
		            
		            catch( Exception e )
		            {
		                m_nSlot = -1;
		            }
		            
		            // -1 means either a parse failure, an I/O error, or a reply of -1 itself.
		            if (m_nSlot == -1)
			        {
		            	AlertDialog.Builder alt = new AlertDialog.Builder( DriveActivity.this );
		                alt.setMessage( "アドレスの確保に失敗しました。" );		alt.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int button) {
		                    }
		                });
		                alt.show();

		                // スロットが取得できなかったのでボタンその他を使用不可にする。
		                UpdateControls( false );
			        }
		            else
		            {
						// 入力値が適切な範囲だったので記憶する。(スロットが
						// 取得できた場合のみ処理をする。)
						SharedPreferences pref = getSharedPreferences( "pref", Context.MODE_PRIVATE );
						// The address is saved only after a successful allocation, so onCreate
						// offers the last address that worked.
						SharedPreferences.Editor e = pref.edit();
						e.putInt("address", nAddress );
						e.commit();

		                // スロットが取得できたのでボタンその他を使用可能にする。
		                UpdateControls( true );
		            }
            	}
            	else
            	{
                	// アドレスの指定が不正なので警告を出す。
            		AlertDialog.Builder alt = new AlertDialog.Builder( DriveActivity.this );
                    alt.setMessage( "指定されたアドレスが不正です。0から9999の範囲で指定してください。" );
                    alt.setNeutralButton( "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                        	
                        }
                    });
                    alt.show();

                    // Makes sure no sensor is left registered after a rejected address.
                    UnregisterSensor();
            		return;
            	}

            }
        }
    }

    /**
     * Functionボタンをクリックした際にOLCにそのステータスを送信する
     */
    class CheckedChangeLister implements CompoundButton.OnCheckedChangeListener
    {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
			// Counts positions until the changed toggle is found, giving its function number.
			int i = 0;
			
			for (ToggleButton btn : m_aFunctionToggles)
			{
				if (btn == buttonView)
				{
			        try
			        {
			        	// For example, slot 5 with F2 switched on sends "SETFUNCTION 5 2 1".
			        	String strCmd = "SETFUNCTION " + m_nSlot + " " + i + " " + ( btn.isChecked() ? "1" : "0" ) + "\r\n";
			        	
			        	m_OutStream.write( strCmd );
			        	m_OutStream.flush();
			        	
			        	// 単にレスポンスを読み捨てる
			        	m_InStream.readLine();
			        }
			        
			        catch( IOException e )
			        {
			        }
					// Only one toggle matches, so the loop stops once its command is sent.
					break;
				}
				i++;
			}
        }
    }

    /**
     * センサの利用チェックボックスの状態に応じてセンサを利用状態・未利用にする。
     */
    class CheckSensorClick implements View.OnClickListener {
    	// 「センサを利用する」チェックボックスをクリックした場合の処理
	    public void onClick( View v )
	    {
            // センサーを利用するのチェック状態に応じて処理を分ける。
            
    		if ( m_nSlot != -1 && m_CheckSensor.isChecked())
    		{
                // Tilt control starts only with a slot held. Otherwise the click just makes sure
                // sensors are off.
                RegisterSensor();
    		}
    		else
    		{
    			UnregisterSensor();
    		}
	    }
    }

    public void RegisterSensor()
    {
        // Clears received flags so the new path waits for fresh readings from both sensors.
        m_bMagneticReceived = false;
        m_bAccelerometerReceived = false;
        m_IsMagSensor = false;
        m_IsAccSensor = false;
        
    	// RegisterSensor repeats the caller's checks, so any call without a slot or without the
    	// box checked only resets flags and labels.
    	if ( m_SensorManager != null && m_CheckSensor.isChecked() && m_nSlot != -1)
    	{
    	    // 登録済みのリスナーを一旦削除した上で (二重にイベントを受け取らないようにするため)
	    	m_SensorManager.unregisterListener( this );
	    	
        	// センサーの種類を問い合わせる。
        	List<Sensor> sensors = m_SensorManager.getSensorList(Sensor.TYPE_ALL);
        	
            // 対象のセンサーからやってくるイベントを、このクラスのonSensorChangedに
	    	// 引き渡す設定を行う。
        	for (Sensor sensor : sensors)
        	{
        	    // The static flag chooses between the magnetic/accelerometer pair and the single
        	    // orientation sensor. Registering every matching sensor found in the list is
        	    // allowed.
        	    if (WiFiThrottle.m_bUseNewSensor) {
        	        if( sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            		{
        	            m_SensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_UI );
        	            m_IsMagSensor = true;
            		}

        	        if( sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        	        {
        	            m_SensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_UI );
        	            m_IsAccSensor = true;
        	        }
        	        
        	    } else {
    	        	if( sensor.getType() == Sensor.TYPE_ORIENTATION )
    	    		{
    	        		m_SensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_UI );
    	        		m_IsMagSensor = true;
    	    		}
        	    }
        	}
    	}
    	
        // Prompts the user to tilt until the first reading replaces the label.
        m_LabelSensorX.setText( "（本体を傾けてみてください）" );
        m_LabelSensorY.setText( "" );
        m_LabelSensorZ.setText( "" );
    }
    
    public void UnregisterSensor()
    {
        // The listener is removed only when a registration was recorded. Labels and tilt steps are
        // cleared in every case.
        if (m_IsMagSensor || m_IsAccSensor) {
            m_SensorManager.unregisterListener( this );
            m_IsMagSensor = false;
            m_IsAccSensor = false;
        }
        
        m_LabelSensorX.setText( "" );
        m_LabelSensorY.setText( "" );
        m_LabelSensorZ.setText( "" );
        
        m_bMagneticReceived = false;
        m_bAccelerometerReceived = false;
        // The last tilt no longer steps the speed once the sensor is off.
        m_nSetAccel = 0;
        m_nSetBrake = 0;
    }

	/**
	 * Accuracy changes are not used. Unreliable readings are filtered in onSensorChanged instead.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float[] ori_v;
		int nDegXTotal = 0;
		int nDegYTotal = 0;
		int nDegZTotal = 0;
		
        // Readings flagged unreliable are dropped entirely and change nothing.
        if (event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE)
        {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Copies the values so the stored reading doesn't depend on the event object
                    // after this call.
                    m_MagneticValues = event.values.clone();
                    m_bMagneticReceived = true;
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    m_AccelerometerValues = event.values.clone();
                    m_bAccelerometerReceived = true;
                    break;
                case Sensor.TYPE_ORIENTATION:
                    // センサーからイベントが発生した場合の処理
                    ori_v = event.values.clone();
                    if (!WiFiThrottle.m_bUseNewSensor) {
                        if ( ori_v.length >= 3)
                        {
                            // x軸周りの回転角から上下の傾きを求め、それに従ってブレーキをかけたりアクセルをかけたりする
                            if (Math.abs((int) ori_v[1]) > 90)
                            {
                                // Past 90 degrees the remainder keeps the sign, so -120 becomes
                                // -30, which gives a brake of 30/15+1 = 3 below.
                                nDegXTotal = (int) ori_v[1] % 90;
                            }
                            else
                            {
                                // Inside ±90 the value is measured from 90. For example, pitch -20
                                // gives 90-20 = 70.
                                nDegXTotal = 90 - Math.abs((int) ori_v[1] % 90);
                            }

                            nDegYTotal = (int) ori_v[0];   // 方位角

                            nDegZTotal = (int) ori_v[2];   // z軸周りの回転角

                            // 傾きに応じて自動でAccel/Brakeをかける
                            if (nDegXTotal > 60)
                            {
                                // For example, 70 gives accel (70-60)/10+1 = 2 steps per tick, and
                                // 45 gives neither accel nor brake.
                                m_nSetBrake = 0;
                                m_nSetAccel = (nDegXTotal % 90 - 60) / 10 + 1;
                            }
                            else
                            {
                                m_nSetAccel = 0;
                            }
                            if (nDegXTotal < 0)
                            {
                                // Negative values only come from the over-90 branch and always win
                                // over accel.
                                m_nSetAccel = 0;
                                m_nSetBrake = (Math.abs(nDegXTotal) % 90) / 15 + 1;
                            }
                            else
                            {
                                m_nSetBrake = 0;
                            }

                            // The orientation path updates the labels on every event, with no 100
                            // ms limit.
                            m_LabelSensorX.setText( "X : " + nDegXTotal );
                            m_LabelSensorY.setText( "Y : " + nDegYTotal );
                            m_LabelSensorZ.setText( "Z : " + nDegZTotal );
                        }
                    }
                    break;
            }
            // 磁気センサーと加速度センサーの両方の値が揃った場合の処理
            if (WiFiThrottle.m_bUseNewSensor && m_bMagneticReceived && m_bAccelerometerReceived) {
                // Both readings must have arrived since registration before a rotation matrix can
                // be built.
                if ((m_MagneticValues == null) || (m_AccelerometerValues == null))
                {
                    return;
                }

                // getRotationMatrix fills no matrix when it returns false, so this event is
                // dropped after showing a message.
                if (SensorManager.getRotationMatrix(m_RotationMatrix, m_InclinationMatrix, m_AccelerometerValues, m_MagneticValues))
                {
                    // Remaps with AXIS_X and AXIS_Z as the new axes before getOrientation, which
                    // returns azimuth, pitch and roll in radians. Pitch, at index 1, drives the
                    // speed.
                    SensorManager.remapCoordinateSystem(m_RotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, m_ResultMatrix);
                    SensorManager.getOrientation(m_ResultMatrix, m_OrientationValues);
                } else {
                    m_LabelSensorX.setText( "（センサーが見つかりません）" );
                    m_LabelSensorY.setText("");
                    m_LabelSensorZ.setText("");
                    return;
                }

                nDegXTotal = 0;
                nDegYTotal = 0;
                nDegZTotal = 0;
                int avgDegX = 0;
                int avgDegY = 0;
                int avgDegZ = 0;

                // Adds the newest reading and drops the oldest past 20, so each average covers at
                // most the last 20 events.
                m_DegXQue.add(radianToDegree(m_OrientationValues[1]));
                if (m_DegXQue.size() > 20) {
                    m_DegXQue.remove();
                }
                for (Integer deg : m_DegXQue) {
                    nDegXTotal += deg;
                }
                avgDegX = nDegXTotal / m_DegXQue.size();

                m_DegYQue.add(radianToDegree(m_OrientationValues[2]));
                if (m_DegYQue.size() > 20) {
                    m_DegYQue.remove();
                }
                for (Integer deg : m_DegYQue) {
                    nDegYTotal += deg;
                }
                avgDegY = nDegYTotal / m_DegYQue.size();

                m_DegZQue.add(radianToDegree(m_OrientationValues[0]));
                if (m_DegZQue.size() > 20) {
                    m_DegZQue.remove();
                }
                for (Integer deg : m_DegZQue) {
                    nDegZTotal += deg;
                }
                avgDegZ = nDegZTotal / m_DegZQue.size();

                // The tilt and the labels below use these instant values, not the averages.
                nDegXTotal = radianToDegree(m_OrientationValues[1]);
                nDegYTotal = radianToDegree(m_OrientationValues[2]);
                nDegZTotal = radianToDegree(m_OrientationValues[0]);

                // For example, 70 gives accel (70-60)/10+1 = 2, while 45 leaves accel at 0.
                if(Math.abs(nDegXTotal) > 60){
                    m_nSetBrake = 0;
                    m_nSetAccel = (Math.abs(nDegXTotal)%90 - 60)/10 + 1;
                } else {
                    m_nSetAccel = 0;
                }

                // A negative pitch overrides any accel. For example, -70 gives brake 70/15+1 = 5
                // and -30 gives brake 3.
                if (nDegXTotal < 0){
                    m_nSetAccel = 0;
                    m_nSetBrake = (Math.abs(nDegXTotal)%90)/15 + 1;
                } else {
                    m_nSetBrake = 0;
                }

                long lTick = System.currentTimeMillis();
                // Limits label redraws to about one every 100 ms. Tilt steps are still updated on
                // every event.
                if ((lTick - m_lLastSensorProcessTick) > 100)
                {
                    m_lLastSensorProcessTick = lTick;

                    // Labels are redrawn only while tilt control is active.
                    if( m_nSlot != -1 && m_CheckSensor.isChecked())
                    {
                        m_LabelSensorX.setText( "X : " + nDegXTotal );
                        m_LabelSensorY.setText( "Y : " + nDegYTotal );
                        m_LabelSensorZ.setText( "Z : " + nDegZTotal );
                    }
                }
            }
        }
	}

    /**
     * Floors rather than truncates, so -0.5 rad (about -28.6°) becomes -29.
     */
    public int radianToDegree(float rad){
        return (int) Math.floor( Math.toDegrees(rad) );
    }

    @Override
    public void onPause()
	{
		super.onPause();
		
		// Sensors are released while the screen is in the background.
		UnregisterSensor();
	}
    
    @Override
    public void onResume()
	{
		super.onResume();

        // An enabled seek bar means a slot is held, so sensors are restarted only when tilt
        // control was in use.
        if (m_SeekBar.isEnabled() && m_CheckSensor.isChecked())
        {
            RegisterSensor();
        }
	}

    /**
     * OLCの倍速時計の値を取得し、配列値で返す
     */
    public int[] GetFastClock()
    {
    	// デフォルトはnull(倍速時計が取得できない場合は取れなかったものとして処理する)
    	int[] arRet = null;
        // Any write, read or parse failure, including a missing reply, leaves the result null.
        try
        {
            // 倍速時計の値を取得する。
        	m_OutStream.write( "GETFASTCLOCK\r\n" );
        	m_OutStream.flush();
        	
        	// レスポンスはスペース区切りの数値の文字列
        	String[] arRetTmp = m_InStream.readLine().split( " " );
        	
        	// レスポンスの文字列が6個の値を持つかを判定する。だめならばエラーとして戻す。
        	if (arRetTmp.length == 6)
        	{
            	// 最初の値はゼロか判定。
        		// ゼロの場合は倍速時計が取得できないのでnullを返してエラーとする。ゼロでなければ整数データを返して
        		// 正常とする。
        		arRet = ( Integer.parseInt( arRetTmp[ 0 ] ) == 0 ? null : new int[] {Integer.parseInt(arRetTmp[1]), Integer.parseInt(arRetTmp[2]),
        			Integer.parseInt(arRetTmp[3]), Integer.parseInt(arRetTmp[4]), Integer.parseInt(arRetTmp[5])} );
        	}
        }
        
        catch( Exception e )
        {
        	// 特にエラーとして処理はしない。
        }
        
        // For example, the reply "1 60 0 10 5 0" returns {60, 0, 10, 5, 0}. A first token of 0, or
        // any count other than six, returns null.
        return( arRet );
    }
    
    /**
     * 現在OLCに設定されているスロットの速度を取得する。
     */
    public int GetSlotSpeed()
    {
    	// Speed 0 is returned when the request or parse fails.
    	int nRet = 0;
    	
        try
        {
            // スロットのスピードを取得する。
        	m_OutStream.write( "GETSPEED " + m_nSlot + "\r\n" );
        	m_OutStream.flush();
        	
        	// 返値の値がそのまま速度値である。
        	String strRet = m_InStream.readLine();
	
        	// The reply line must be just the integer speed.
        	nRet = Integer.parseInt( strRet );
        }
        
        catch( Exception e )
        {
        }
        
        return( nRet );
    }
    
    /**
     * スロットの速度をOLC(Open Loco Controller)に送信する。GUIの速度表示にも反映する。
     */
    public void SetSlotSpeed( int nSpeed )
    {
        // Unchanged speeds are neither sent nor redrawn, which filters duplicate calls from the
        // listener.
        if( m_nPrevSpeed != nSpeed )
        {
            m_nPrevSpeed = nSpeed;

            try
            {
                // スロットの速度を送信する。
                m_OutStream.write( "SETSPEED " + m_nSlot + " " + nSpeed + "\r\n" );
                // The reply is read and ignored to keep requests and replies paired.
                m_OutStream.flush();

                // 読み飛ばす
                m_InStream.readLine();
            }

            catch( IOException e )
            {
            }

            // The label follows the requested speed even when sending failed.
            m_LabelSpeed.setText( Integer.toString( nSpeed ) );
        }
    }

    /**
     * スロットに設定されている機能のON/OFF状態をOLC(Open Loco Controller)より取得する。
     */
    public void GetFunctions()
    {
        // Starts as "0" so a failed request splits into one token and skips the update.
        String strRet = "0";

        try
        {
            // スロットの状態情報を取得する。
            m_OutStream.write("GETFUNCTION " + m_nSlot + " 0 1 2 3 4 5 6 7 8\r\n" );
            m_OutStream.flush();

            strRet = m_InStream.readLine();
        }

        catch( Exception e )
        {
        }

        // A full reply is a status token plus nine states. For example, "1 0 1 0 0 0 0 0 0 0"
        // turns on only F1.
        String[] arRet = strRet.split( " " );

        // 全状態の取得に成功して10個の値が戻った場合だけ処理をする
        if (arRet.length == 10)
        {
	        // 先頭の値がゼロでなければ、続く値を各機能の状態として反映する。
	        if (Integer.parseInt( arRet[ 0 ] ) != 0)
	        {
	            // Token i+1 holds the state of function i. Any nonzero value counts as on.
	            for ( int i = 0; i < 9 ; i++ )
	            {
	                m_aFunctionToggles[ i ].setChecked( Integer.parseInt( arRet[ i + 1 ] ) != 0 );
	            }
	        }
        }
    }
}
