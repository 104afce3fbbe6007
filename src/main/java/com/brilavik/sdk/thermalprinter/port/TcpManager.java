/*
 * Drives a thermal printer over TCP: each printer address gets a print connection on port 9100 and
 * a status connection on port 26100, and each connection has its own send and receive worker
 * thread. A caller hands work to a worker with startSend or startReceive, then polls isComplete
 * every 10 ms under a per-socket lock until the worker finishes or the caller's deadline passes.
 * connect opens only the print socket; preprocessor and postprocessor bracket each job, opening
 * the status socket and reopening a socket that has sat idle too long. Discovery runs on its own
 * thread, broadcasting a UDP request and parsing replies into mPrinterList until a timer closes
 * the datagram socket. Open address:port pairs are tracked in mListOpenAddress under
 * mPortAccessSync so the same pair is not opened twice.
 */
package com.brilavik.sdk.thermalprinter.port;

import android.content.Context;

import com.brilavik.sdk.thermalprinter.PrinterEvent;
import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterInfo;
import com.brilavik.sdk.thermalprinter.PrinterListener;
import com.brilavik.sdk.thermalprinter.data.PrinterBaseInfo;
import com.brilavik.sdk.thermalprinter.data.TcpRequestPacket;
import com.brilavik.sdk.thermalprinter.util.LogCatUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Socket kinds 6 and 12 passed to send, receive, deleteReceiveData, preprocessor and postprocessor
 * select the status connection; every other kind selects the print connection. Each close path in
 * this class removes the matching "ip:port" entry that ConnectThread added to mListOpenAddress.
 */
public class TcpManager extends ManagerBase {


	private final static String CLASS_NAME = "TcpManager";

	/**スプールで接続するソケットの種別*/
	public static final int SOCKET_TYPE_PRINT = 0;
	/** ステータスで接続するソケットの種別*/
	public static final int SOCKET_TYPE_STATUS = 1;
	/** ポート番号(スプール)*/
	public static final int PRINT_PORT_NO = 9100;
	/** ポート番号(ステータス) */
	public static final int STATUS_PORT_NO = 26100;
	/** ブロードキャストアドレス (the app sets it from R.string.printer_search_address) */
	public static String BROADCAST_ADDRESS = "255.255.255.255";
	/** IPv4アドレス正規表現 */
	public static final String IP_ADDRESS_V4_REGEX = "^(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d|[01]?\\d\\d|2[0-4]\\d|25[0-5])$";

	/** 受信用同期オブジェクト(ステータス)   */
	private final Object mStatusInputSync = new Object();
	/** 送信用同期オブジェクト(ステータス)  */
	private final Object mStatusOutputSync = new Object();
	/** 送信スレッド  */
	private SendThread mSendThread;
	/** 受信スレッド  */
	private ReceiveThread mReceiveThread;
	/**  送信スレッド(ステータス)  */
	private SendThread mStatusSendThread;
	/** 受信スレッド(ステータス) */
	private ReceiveThread mStatusReceiveThread;
	/** 同期オブジェクト  */
	private final Object mSocketKeepingSync;
	/** 同期オブジェクト(ステータス)  */
	private final Object mStatusSocketKeepingSync;
	/** ソケット保持時間のうち再接続を行う猶予時間  */
	private final static int reconnectTimeBeforeClosed = 15000;
	/** ソケットタイムアウト時間  */
	private int mSocketKeepingTime;
	/**  ブロードキャストスレッド  */
	private BroadcastSendThread mBroadcastSendThread;
	/** 送信ソケット */
	private Socket mSocket = null;
	/** 受信ストリーム */
	private BufferedInputStream mInputStream = null;
	/** 送信ストリーム(スプール)  */
	private BufferedOutputStream mOutputStream = null;
	/**  送信ソケット(ステータス)  */
	private Socket mStatusSocket = null;
	/** 受信ストリーム(ステータス) */
	private BufferedInputStream mStatusInputStream = null;
	/** 送信ストリーム(ステータス) */
	private BufferedOutputStream mStatusOutputStream = null;
	/** IPアドレス */
	private String mIpAddress = null;
	/** 最終送信(スプール) */
	private long mSocketLastDate;
	/** 最終送信(ステータス) */
	private long mStatusSocketLastDate;
	/** フラグ(スプール) */
	private boolean mSocketExclusiveControl;
	/** フラグ(ステータス) */
	private boolean mStatusSocketExclusiveControl;

	/**
	 * socketKeepingTime is the idle time in milliseconds that preprocessor measures against; the
	 * four worker threads start here, so they are already polling in their idle loop before any
	 * connect.
	 */
	public TcpManager(int socketKeepingTime) {

		mSocketKeepingTime = socketKeepingTime;
		mSocketKeepingSync = new Object();
		mStatusSocketKeepingSync = new Object();
		mLastSendSize = 0;
		mPrinterList = new ArrayList<PrinterInfo>();
		mBroadcastSendThread = null;

		mSocketLastDate = 0L;
		mStatusSocketLastDate = 0L;
		mSocketExclusiveControl = false;
		mStatusSocketExclusiveControl = false;

		startWorkerThreads();

	}

	/** Starts the send and receive threads of both sockets; close() ends them. */
	private void startWorkerThreads() {

		// Replaces all four thread references with new threads, because a Thread that has ended
		// cannot be started again; connect calls this after close has stopped the old ones.
		mSendThread = new SendThread();
		mSendThread.start();
		mReceiveThread = new ReceiveThread();
		mReceiveThread.start();
		mStatusSendThread = new SendThread();
		mStatusSendThread.start();
		mStatusReceiveThread = new ReceiveThread();
		mStatusReceiveThread.start();
	}

	/**
	 * 接続
	 * @param address アドレス
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void connect(Object address) throws PrinterException {

		// Validates the address, opens the print socket on a ConnectThread and waits for it with
		// join, then publishes the socket and streams to the fields the worker threads read; the
		// status socket is left for preprocessor to open.
		LogCatUtil.debug(CLASS_NAME, "connect", 0, String.valueOf(address));

		// A non-String address is refused here, before any cast.
		if (!(address instanceof String)) {

			// 例外送出
			LogCatUtil.debug(
					CLASS_NAME,
					"connect",
					2,
					"Printer address is invalid.");
			throw new PrinterException(
					PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:address is not String class.");
		}

		if (!checkIpAddress((String)address)) {

			// 例外送出
			LogCatUtil.debug(
					CLASS_NAME,
					"connect",
					2,
					"Printer address is invalid.");
			throw new PrinterException(
					PrinterException.ERROR_INVALID_PARAM,
					String.format("Parameter is invalid.:%s = ",
							"address")
							+ (String)address);
		}

		// ソケットが取得済み(つまり接続済み)であれば例外スロー
		if (mSocket != null && getConnectState() != STATE_NONE) {

			throw new PrinterException(
					PrinterException.ERROR_SHARING_VIOLATION,
					"Port already open.");
		}

		// close() ends the worker threads; a connect after it starts new ones.
		if (mSendThread.mStop) {
			// close sets mStop on all four workers together, so checking the print send thread
			// alone tells whether they need restarting.
			startWorkerThreads();
		}

		// 切断後最低接続間隔の確保
		sleepBeforeConnect();

		// 接続処理
		setConnectState(STATE_CONNECTING);
		// Connecting runs on a separate thread so this thread only blocks in join; on success the
		// connect thread has already added "ip:9100" to mListOpenAddress.
		ConnectThread connectThread = new ConnectThread((String)address, PRINT_PORT_NO, SOCKET_TYPE_PRINT);
		connectThread.start();
		try {

			connectThread.join();
		} catch (InterruptedException ie) {

			// 中途半端でも取得できたソケットは保持しておく
			mSocket = connectThread.getSocket();
			mInputStream = connectThread.getInputStream();
			mOutputStream = connectThread.getOutputStream();

			// On interruption, whatever the connect thread obtained is stored first so
			// connectionFailed can close it; connectionFailed also closes any status socket and
			// sets the state back to STATE_NONE.
			synchronized (mSocketKeepingSync) {

				connectionFailed(SOCKET_TYPE_PRINT);
			}

			throw new PrinterException(
					PrinterException.ERROR_ACCESS_DENIED,
					"Failed to get handle.");
		}

		PrinterException connectThreadException = connectThread.getException();
		// On a ConnectThread failure nothing is stored in the socket fields, and the state returns
		// to STATE_NONE, which the already-open check above reads.
		if (connectThreadException != null) {

			setConnectState(STATE_NONE);
			throw connectThreadException;
		}
		mSocket = connectThread.getSocket();
		mInputStream = connectThread.getInputStream();
		mOutputStream = connectThread.getOutputStream();
		// mIpAddress is kept for preprocessor, which reconnects to it, and for building the
		// "ip:port" keys removed on close.
		mIpAddress = (String)address;

		setConnectState(STATE_CONNECTED);
		mLastSendSize = 0;

		LogCatUtil.debug(CLASS_NAME, "connect", 1);
	}


	/**
	 * 接続
	 * @param address アドレス
	 * @param context コンテキスト
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void connect(Object address, Context context) throws PrinterException {

		// Connecting with a Context is not supported for TCP; this form always throws
		// ERROR_ACCESS_DENIED.
		throw new PrinterException(
				PrinterException.ERROR_ACCESS_DENIED,
				"Failed to get handle.");
	}

	/**
	 * 接続
	 * @param address アドレス
	 * @param usbDevice デバイス
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void connect(Object address, boolean usbDevice) throws PrinterException {

		// The USB form is refused the same way, whatever the flag.
		throw new PrinterException(
				PrinterException.ERROR_ACCESS_DENIED,
				"Failed to get handle.");
	}

	/**
	 * 接続解除
	 * @param cancel キャンセルフラグ
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void close(boolean cancel) throws PrinterException {

		// Stops the workers before the state check, so they end even when the port is reported as
		// not open; each worker leaves its loop only once its current job is complete.
		LogCatUtil.debug(CLASS_NAME, "close", 0);

		// Ends the worker threads, also after a lost connection.
		mSendThread.mStop = true;
		mReceiveThread.mStop = true;
		mStatusSendThread.mStop = true;
		mStatusReceiveThread.mStop = true;

		// ポート未オープン状態の場合は例外スロー
		if (getConnectState() == STATE_NONE) {

			throw new PrinterException(
					PrinterException.ERROR_PORT_NOT_OPENED,
					"Port closed.");
		}


		//接続状態にかかわらず後片付けを行う。
		synchronized (mSocketKeepingSync) {

			// The print socket is torn down under its keeping lock so a concurrent preprocessor or
			// keeping timer cannot reuse it while it closes; the idle clock and in-job flag are
			// reset with it.
			if (mSocketLastDate != 0L) {
				mSocketLastDate = 0L;
			}
			mSocketExclusiveControl = false;

			synchronized (mPortAccessSync) {

				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(PRINT_PORT_NO));
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, cancel);
			}
		}

		// The status socket is closed the same way under its own keeping lock, even if it was
		// never opened, since each close helper does nothing for null.
		synchronized (mStatusSocketKeepingSync) {

			if (mStatusSocketLastDate != 0L) {
				mStatusSocketLastDate = 0L;
			}

			synchronized (mPortAccessSync) {

				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(STATUS_PORT_NO));
				closeInputStream(mStatusInputStream);
				closeOutputStream(mStatusOutputStream);
				closeSocket(mStatusSocket, cancel);
			}
		}

		setConnectState(STATE_NONE);

		mCloseTime = new Date().getTime();
		LogCatUtil.debug(CLASS_NAME, "close", 1);

	}


	/**
	 * プリンタ検索
	 * @param listener プリンタリスナ
	 * @param retry リトライ回数
	 * @param timeout タイムアウト時間
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void startDiscoveryPrinter(
			PrinterListener listener,
			int retry,
			int timeout) throws PrinterException {

		// A call while mIsDiscoveryPrinter is set returns without starting anything or replacing
		// the listener; the discovery thread clears the flag when it finishes, after reporting
		// finishEvent.
		synchronized (mDiscoveryPrinterSync) {

			if (!mIsDiscoveryPrinter) {

				// プリンタ検索中フラグを立てる
				mIsDiscoveryPrinter = true;

				// A fresh list is built for each search, so results of an earlier search are
				// neither merged nor updated in place.
				mPrinterList = new ArrayList<PrinterInfo>();

				mListener = listener;

				// timeout is the length in milliseconds of each broadcast round and retry the
				// number of rounds; see BroadcastSendThread.run for how they are used.
				mBroadcastSendThread = new BroadcastSendThread(timeout, retry);
				mBroadcastSendThread.start();
			}
		}
	}

	/**
	 *  プリンタ検索キャンセル
	 */
	@Override
	public void cancelDiscoveryPrinter() {

		// Cancelling closes the datagram socket, which wakes the discovery thread from its
		// blocking receive; the thread then reports finishEvent with code 2.
		synchronized (mDiscoveryPrinterSync) {

			if (mIsDiscoveryPrinter && mBroadcastSendThread != null) {

				mBroadcastSendThread.cancel();
			}
		}
	}


	/**
	 * 送信
	 * @param socket ソケット種別
	 * @param data 送信データ
	 * @param timeout タイムアウト時間
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void send(int socket, byte[] data, int timeout) throws PrinterException {

		// Rejects null or empty data, then sends the whole array as one job.
		mLastSendSize = 0;

		if (data == null || data.length == 0) {

			throw new PrinterException(
					PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		send(socket, data, 0, data.length, timeout);
	}


	/**
	 * 送信
	 * @param socket ソケット種別
	 * @param data 送信データ
	 * @param offset オフセット
	 * @param size サイズ
	 * @param timeout タイムアウト時間
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void send(int socket, byte[] data, int offset, int size, int timeout) throws PrinterException {

		LogCatUtil.debug(CLASS_NAME, "send", 0);
		// mLastSendSize is reset first so any call rejected below reports 0 bytes sent.
		mLastSendSize = 0;

		// Only the array itself is checked here; offset and size are handed to the worker as
		// given.
		if (data == null || data.length == 0) {

			throw new PrinterException(
					PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		// The socket kind picks a lock, a worker thread and the stream the worker will write:
		// kinds 6 and 12 use the status trio, all others the print trio. The status path needs a
		// status socket opened by preprocessor; the print path needs a prior connect.
		Object lockTarget;
		SendThread sendThread;
		int targetSocket;

		// 6, 12 はステータス用ソケットを使用する
		if (socket == 6 || socket == 12) {

			if (mStatusOutputStream == null) {

				throw new PrinterException(
						PrinterException.ERROR_PORT_NOT_OPENED,
						"Port closed.");
			}

			lockTarget = mStatusOutputSync;
			sendThread = mStatusSendThread;
			targetSocket = SOCKET_TYPE_STATUS;
		} else {

			if (mOutputStream == null) {

				throw new PrinterException(
						PrinterException.ERROR_PORT_NOT_OPENED,
						"Port closed.");
			}

			lockTarget = mOutputSync;
			sendThread = mSendThread;
			targetSocket = SOCKET_TYPE_PRINT;
		}

		// A zero or negative timeout fails at once without touching the worker.
		if (timeout <= 0) {

			throw new PrinterException(
					PrinterException.ERROR_TIMEOUT,
					"Send timeout.");
		}

		// Holding the per-socket output lock for the whole wait keeps one send per socket in
		// flight; a second caller blocks here until the first returns or times out.
		synchronized (lockTarget) {

			// The deadline is wall-clock time: with timeout 3000 and a start at t ms, the loop
			// gives up at the first 10 ms poll at or after t+3000.
			long timeoutDate = new Date().getTime() + timeout;

			// When the print socket is resetting, startSend records ERROR_CANCELLED and leaves
			// mComplete true, so the loop below ends at once and that exception is thrown.
			sendThread.startSend(data, offset, size, targetSocket);

			// The finally block records how many bytes the worker wrote, also on timeout or
			// failure, so mLastSendSize can be less than size.
			try {

				// 完了待ち
				while (!sendThread.isComplete()) {
					// On timeout the flag tells the worker not to treat a failing write as a lost
					// connection, and marking the job complete makes the worker idle after its
					// current chunk instead of sending the rest.
					if (timeoutDate <= new Date().getTime()) {

						// タイムアウト発生を送信スレッドへ通知
						sendThread.setmTimeoutThrown(true);
						// タイムアウトした場合は、待ち受けループを抜ける。内部で
						// 例外スローを行っているので、この部分を修正する場合は例外スローも合わせて行うこと。
						sendThread.setmComplete(true);
						LogCatUtil.debug(
								CLASS_NAME,
								"waitForSendCompletion", 2,
								"Send timeout.");
						throw new PrinterException(
								PrinterException.ERROR_TIMEOUT,
								"Send timeout.");
					}

					try {

						Thread.sleep(10L);
					} catch (InterruptedException ie) {
						// NOP
					}
				}

				// 状態取得
				PrinterException ex = sendThread.getException();
				// Errors recorded by the worker, ERROR_PORT_NOT_OPENED after a failed write or
				// ERROR_CANCELLED on a reset, surface here once the job is complete.
				if (ex != null) {

					throw ex;
				}
			} finally {

				// 送信サイズ
				mLastSendSize = sendThread.getSendSize();
			}
		}

		LogCatUtil.debug(CLASS_NAME, "send", 1);
	}

	/**
	 * 受信
	 * @param socket ソケット種別
	 * @param timeout タイムアウト時間
	 * @return 		受信データ
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public byte[] receive(int socket, int timeout) throws PrinterException {

		// Waits for one chunk of data from the chosen socket: the worker reads whatever is
		// available the first time available() is positive, so the result's length is whatever had
		// arrived by then, not a fixed count.
		LogCatUtil.debug(CLASS_NAME, "receive", 0);

		if (socket == 6 || socket == 12) {

			if (mStatusInputStream == null) {

				throw new PrinterException(
						PrinterException.ERROR_PORT_NOT_OPENED,
						"Port closed.");
			}
		} else {

			if (mInputStream == null) {

				throw new PrinterException(
						PrinterException.ERROR_PORT_NOT_OPENED,
						"Port closed.");
			}
		}

		// As in send, a non-positive timeout fails at once.
		if (timeout <= 0) {

			throw new PrinterException(
					PrinterException.ERROR_TIMEOUT,
					"Receive timeout.");
		}

		byte[] data = null;

		if (socket == 6 || socket == 12) {

			// The input lock serialises receivers per socket; the worker is started in polling
			// mode, so it keeps checking every 10 ms until data arrives or the deadline passes.
			synchronized (mStatusInputSync) {

				long timeoutDate = new Date().getTime() + timeout;

				// 受信スレッド起動
				mStatusReceiveThread.startReceive(SOCKET_TYPE_STATUS, false);

				// データ受信
				data = getStatusReceiveData(timeoutDate);
			}
		} else {


			synchronized (mInputSync) {

				long timeoutDate = new Date().getTime() + timeout;

				// 受信スレッド起動
				mReceiveThread.startReceive(SOCKET_TYPE_PRINT, false);

				// データ受信
				data = getReceiveData(timeoutDate);
			}
		}

		LogCatUtil.debug(CLASS_NAME, "receive", 1);

		return data;

	}

	/**
	 * 受信データ取得(スプール)
	 * @param timeoutDate  タイムアウト時間
	 * @return 受信データ
	 * @throws PrinterException プリンタ例外
	 */
	private byte[] getReceiveData(long timeoutDate) throws PrinterException {

		// 完了待ち
		while (!mReceiveThread.isComplete()) {

			if (timeoutDate <= new Date().getTime()) {

				// 受信完了
				mReceiveThread.setmComplete(true);

				LogCatUtil.debug(
						CLASS_NAME,
						"getReceiveData", 2,
						"Receive timeout.");

				throw new PrinterException(
						PrinterException.ERROR_TIMEOUT,
						"Receive timeout.");
			}

			try {

				Thread.sleep(10L);
			} catch (InterruptedException e) {
				// NOP
			}
		}

		// 受信スレッドの状態取得
		PrinterException printerException = mReceiveThread.getException();
		// A receive failure has already closed the sockets through connectionLost; if the print
		// send thread holds an error from its last job, that one is thrown instead of the receive
		// error.
		if (printerException != null) {

			// 送信の状態を取得
			PrinterException sendException = mSendThread.getException();
			if (sendException != null) {

				throw sendException;
			}
			throw printerException;
		}

		// In polling mode the worker completes only after reading data or failing, so the array
		// returned here holds at least one byte.
		return mReceiveThread.getReceiveData();
	}

	/**
	 * 受信データ取得(ステータス)
	 * @param timeoutDate タイムアウト時間
	 * @return	受信データ
	 * @throws PrinterException プリンタ例外
	 */
	private byte[] getStatusReceiveData(long timeoutDate) throws PrinterException {

		// 完了待ち
		while (!mStatusReceiveThread.isComplete()) {

			if (timeoutDate <= new Date().getTime()) {

				// 受信完了
				mStatusReceiveThread.setmComplete(true);

				LogCatUtil.debug(
						CLASS_NAME,
						"getStatusReceiveData", 2,
						"Receive timeout.");

				throw new PrinterException(
						PrinterException.ERROR_TIMEOUT,
						"Receive timeout.");
			}

			try {

				Thread.sleep(10L);
			} catch (InterruptedException e) {
				// NOP
			}
		}

		// 受信スレッドの状態取得
		PrinterException printerException = mStatusReceiveThread.getException();
		if (printerException != null) {

			// 送信の状態を取得
			PrinterException sendException = mStatusSendThread.getException();
			if (sendException != null) {

				throw sendException;
			}
			throw printerException;
		}

		return mStatusReceiveThread.getReceiveData();
	}

	/**
	 * 受信データ削除
	 * @param socket ソケット種別
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void deleteReceiveData(int socket) throws PrinterException {

		// Discards pending input: the worker runs in once mode, reading whatever is available in a
		// single pass and completing even if nothing was there, and the data read is never
		// returned. A closed socket is a silent no-op, unlike receive.
		if (socket == 6 || socket == 12) {

			if (mStatusInputStream == null) {

				// 切断済みの場合は何もしない
				return;
			}

				synchronized (mStatusInputSync) {

					// 受信スレッドを起動
					mStatusReceiveThread.startReceive(SOCKET_TYPE_STATUS, true);

					//受信完了待ち
					while (!mStatusReceiveThread.isComplete()) {

						try {

							Thread.sleep(10L);
						} catch (InterruptedException ie) {
							// NOP
						}
					}

					// エラーチェック
					PrinterException printerException = mStatusReceiveThread.getException();
					if (printerException != null) {

						throw printerException;
					}
			}

		} else {

			if (mInputStream == null) {

				// 切断済みの場合は何もしない
				return;
			}

			synchronized (mInputSync) {

				// 受信スレッドを起動
				mReceiveThread.startReceive(SOCKET_TYPE_PRINT, true);

				//受信完了待ち
				while (!mReceiveThread.isComplete()) {

					try {
						Thread.sleep(10L);
					} catch (InterruptedException ie) {
						// NOP
					}
				}

				// エラーチェック
				PrinterException printerException = mReceiveThread.getException();
				if (printerException != null) {

					throw printerException;
				}
			}
		}
	}

	/**
	 * 接続閉じる(通常)
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void closeConnection() throws PrinterException {

		// Closes only the print socket and clears its idle clock; the connect state and the status
		// socket are left as they are.
		closeConnection(SOCKET_TYPE_PRINT);
	}

	/**
	 * 接続閉じる
	 * @param socket ソケット種別
	 */
	private void closeConnection(int socket) {

		// Closes one socket kind and clears its idle clock and in-job flag. preprocessor and
		// SocketKeepingTimerTask call it while holding that kind's keeping lock.
		if (socket == SOCKET_TYPE_STATUS) {

			synchronized (mPortAccessSync) {

				// The key is rebuilt from mIpAddress, so it matches the entry ConnectThread added
				// for the same address and port.
				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(STATUS_PORT_NO));
				closeInputStream(mStatusInputStream);
				closeOutputStream(mStatusOutputStream);
				closeSocket(mStatusSocket, false);
			}

			mStatusSocketLastDate = 0L;
			mStatusSocketExclusiveControl = false;
		} else {

			synchronized (mPortAccessSync) {

				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(PRINT_PORT_NO));
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, false);
			}

			mSocketLastDate = 0L;
			mSocketExclusiveControl = false;
		}
	}

	/**
	 * 接続失敗時の後処理
	 * @param socketType ソケット種別
	 */
	private void connectionFailed(int socketType) {

		// Cleans up after a failed or interrupted connect. A print failure closes the print socket
		// and sets STATE_NONE; the status socket is closed in every case, so a print failure
		// closes both.
		if (socketType != SOCKET_TYPE_STATUS) {

			if (mSocketLastDate != 0L) {
				mSocketLastDate = 0L;
			}
			mSocketExclusiveControl = false;

			synchronized (mPortAccessSync) {

				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(PRINT_PORT_NO));
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, false);
			}

			setConnectState(STATE_NONE);
		}

		if (mStatusSocketLastDate != 0L) {

			mStatusSocketLastDate = 0L;
		}

		mStatusSocketExclusiveControl = false;

		synchronized (mPortAccessSync) {

			mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(STATUS_PORT_NO));
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, false);
		}

	}

	/**
	 * ソケット切断(異常)
	 * @param socket ソケット種別
	 */
	private void connectionLost(int socket) {

		// Called by the worker threads after an I/O failure; unlike connectionFailed it takes the
		// keeping locks itself and nulls the print fields explicitly. A lost print socket also
		// closes the status socket, while a lost status socket leaves the print socket open.
		if (socket != SOCKET_TYPE_STATUS) {

			synchronized (mSocketKeepingSync) {

				mSocketExclusiveControl = false;

				if (mSocketLastDate != 0L) {
					mSocketLastDate = 0L;
				}
			}

			synchronized (mPortAccessSync) {

				mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(PRINT_PORT_NO));
				closeInputStream(mInputStream);
				closeOutputStream(mOutputStream);
				closeSocket(mSocket, false);
			}

			mInputStream = null;
			mOutputStream = null;
			mSocket = null;

			setConnectState(STATE_NONE);
		}

		synchronized (mStatusSocketKeepingSync) {

			mStatusSocketExclusiveControl = false;

			if (mStatusSocketLastDate != 0L) {
				mStatusSocketLastDate = 0L;
			}
		}

		synchronized (mPortAccessSync) {

			mListOpenAddress.remove(mIpAddress + ":" + String.valueOf(STATUS_PORT_NO));
			closeInputStream(mStatusInputStream);
			closeOutputStream(mStatusOutputStream);
			closeSocket(mStatusSocket, false);
		}

	}

	/**
	 * ソケットを閉じる
	 * @param socket ソケット
	 * @param cancel キャンセルフラグ(trueの場合即時切断)
	 */
	private synchronized void closeSocket(Socket socket, boolean cancel) {

		// Synchronized on the manager so these identity checks and field writes do not interleave
		// with another close helper. Any socket that is not the current mSocket is taken to be the
		// status socket, so callers pass one of the two fields.
		if (socket != null) {

			try {

				if (cancel) {

					// SO_LINGER on with a zero timeout makes close discard unsent data and reset
					// the connection at once; this path is used when close is called with cancel
					// true.
					socket.setSoLinger(true, 0);
				}

				// A failing close is ignored; the field is cleared in finally either way.
				socket.close();
			} catch (IOException ie) {
				// NOP
			} finally {

				if (socket == mSocket) {

					mSocket = null;
				} else {

					mStatusSocket = null;
				}
			}
		}
	}

	/**
	 * 入力ストリームを閉じる
	 * @param inputStream 入力ストリーム
	 */
	private synchronized void closeInputStream(InputStream inputStream) {

		// Clears the field that held this stream, by identity: a stream that is not mInputStream
		// clears mStatusInputStream.
		if (inputStream != null) {

			try {

				inputStream.close();
			} catch (IOException ie) {
				// NOP
			} finally {

				if (inputStream == mInputStream) {

					mInputStream = null;
				} else {

					mStatusInputStream = null;
				}
			}
		}
	}


	/**
	 * 出力ストリームを閉じる
	 * @param outputStream 送信ストリーム
	 */
	private synchronized void closeOutputStream(OutputStream outputStream) {

		// Same identity rule as closeInputStream: a stream that is not mOutputStream clears
		// mStatusOutputStream.
		if (outputStream != null) {

			try {

				outputStream.close();
			} catch (IOException ie) {
				// NOP
			} finally {

				if (outputStream == mOutputStream) {

					mOutputStream = null;
				} else {

					mStatusOutputStream = null;
				}
			}
		}
	}

	/**
	 * 前処理
	 * @param socket ソケット種別
	 * @return 送信ソケット再生成の結果
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public boolean preprocessor(int socket) throws PrinterException {

		// Run before a job on a socket kind. It keeps the current socket when postprocessor
		// released it recently enough or a job is already marked in progress; otherwise it closes
		// the socket and reconnects to mIpAddress. Either way it marks the kind as in a job until
		// postprocessor.
		LogCatUtil.debug(CLASS_NAME, "preprocessor", 0);
		boolean socketRegenerated = false;

		// mIpAddress is set only by a successful connect, so without one there is nothing to
		// reopen.
		if (mIpAddress == null) {

			throw new PrinterException(
					PrinterException.ERROR_PORT_NOT_OPENED,
					"Port closed.");
		}

		ConnectThread connectThread;

		if (socket != 6 && socket != 12) {

			synchronized (mSocketKeepingSync) {

				// With mSocketKeepingTime 60000 the limit is 45000 ms: a socket released 30 s ago
				// is kept, one released 50 s ago is reopened. mSocketLastDate 0 means no idle
				// clock runs, so the elapsed time is the whole epoch time and the socket is
				// reopened, as on the first job after connect.
				if ((new Date().getTime() - mSocketLastDate) <= (mSocketKeepingTime - reconnectTimeBeforeClosed)
						|| mSocketExclusiveControl) {

					// Clearing the clock while a job uses the socket lets postprocessor start it
					// again when the job ends.
					mSocketLastDate = 0L;
				} else                       {

					// Socket kind 2 is never reconnected here, even past the limit; it goes on
					// with whatever socket exists.
					if (socket != 2) {

						// 再接続処理
						closeConnection(SOCKET_TYPE_PRINT);
						// closeConnection removes the old "ip:9100" entry first; otherwise
						// ConnectThread would find it in mListOpenAddress and refuse with
						// ERROR_SHARING_VIOLATION.
						connectThread = new ConnectThread(mIpAddress, TcpManager.PRINT_PORT_NO, SOCKET_TYPE_PRINT);
						connectThread.start();
						preprocess(connectThread, SOCKET_TYPE_PRINT);
						// Only a print reconnect is reported to the caller; a status reconnect
						// returns false.
						socketRegenerated = true;
					}
				}
				mSocketExclusiveControl = true;
			}

		} else {

			synchronized (mStatusSocketKeepingSync) {

				// Same rule for the status socket; its clock starts at 0, so the first status job
				// opens the status socket here.
				if ((new Date().getTime() - mStatusSocketLastDate) <= (mSocketKeepingTime - reconnectTimeBeforeClosed)
						|| mStatusSocketExclusiveControl) {

					mStatusSocketLastDate = 0L;
				} else                             {

					if (socket != 2) {

						// 再接続処理
						closeConnection(SOCKET_TYPE_STATUS);
						connectThread = new ConnectThread(mIpAddress, TcpManager.STATUS_PORT_NO, SOCKET_TYPE_STATUS);
						connectThread.start();
						preprocess(connectThread, SOCKET_TYPE_STATUS);
					}
				}
				mStatusSocketExclusiveControl = true;
			}
		}

		LogCatUtil.debug(CLASS_NAME, "preprocessor", 1);
		return socketRegenerated;
	}

	/**
	 * 接続前処理
	 * @param connectThread コネクトスレッド
	 * @param socketType ソケット種別
	 * @throws PrinterException プリンタ例外
	 */
	private void preprocess(ConnectThread connectThread, int socketType) throws PrinterException {

		// 接続処理待ち
		try {

			// Waits for the connect thread. On interruption any partial socket is stored and then
			// closed by connectionFailed; on a connect error nothing is stored and the error is
			// rethrown, the thread having already run connectionFailed for I/O errors.
			connectThread.join();
		} catch (InterruptedException ie) {

			// 中途半端でも取得できたソケットは保持しておく
			setSocketStream(connectThread, socketType);

			connectionFailed(socketType);
			throw new PrinterException(
					PrinterException.ERROR_ACCESS_DENIED,
					"Failed to get handle.");
		}

		PrinterException connectThreadException = connectThread.getException();
		if (connectThreadException != null) {

			throw connectThreadException;
		}

		// ストリーム・ソケット設定
		setSocketStream(connectThread, socketType);

	}


	/**
	 * 繋がったソケットをそれぞれのインスタンスに再設定
	 * @param connectThread コネクトスレッド
	 * @param socketType ソケット種別
	 * @throws PrinterException プリンタ例外
	 */
	private void setSocketStream(ConnectThread connectThread, int socketType) throws PrinterException {

		// Publishes the connect thread's socket and streams to the fields the send and receive
		// workers read on every pass, so the next job uses the new connection.
		if (socketType == SOCKET_TYPE_STATUS) {

			mStatusSocket = connectThread.getSocket();
			mStatusInputStream = connectThread.getInputStream();
			mStatusOutputStream = connectThread.getOutputStream();

		} else {

			mSocket = connectThread.getSocket();
			mInputStream = connectThread.getInputStream();
			mOutputStream = connectThread.getOutputStream();
		}


	}


	/**
	 * 後処理
	 * @param socket ソケット種別
	 * @throws PrinterException プリンタ例外
	 */
	@Override
	public void postprocessor(int socket) throws PrinterException {

		// Ends a job: starts the idle clock that preprocessor reads, unless it is already running
		// or the socket is gone, and clears the in-job flag.
		LogCatUtil.debug(CLASS_NAME, "postprocessor", 0);

		if (socket != 6 && socket != 12) {

			synchronized (mSocketKeepingSync) {

				// A socket closed during the job leaves the clock at 0, so the next preprocessor
				// reopens it.
				if (mSocketLastDate == 0L &&
						mSocket != null) {

					mSocketLastDate = new Date().getTime();
				}
				mSocketExclusiveControl = false;
			}
		} else {

			synchronized (mStatusSocketKeepingSync) {

				if (mStatusSocketLastDate == 0L &&
						mStatusSocket != null) {

					mStatusSocketLastDate = new Date().getTime();
				}
				mStatusSocketExclusiveControl = false;
			}
		}

		LogCatUtil.debug(CLASS_NAME, "postprocessor", 1);
	}

	/**
	 * 送信完了確認
	 * @return 送信が完了しているか
	 */
	@Override
	public boolean isSendProcessComplete() {

		// Reports only the print send worker; the status worker is not consulted.
		if (mSendThread == null) {

			return true;
		}

		return mSendThread.isComplete();
	}

	/**
	 * リセット(TCPでは処理なし)
	 * @param socket ソケット種別
	 */
	@Override
	public void reset(int socket) throws PrinterException {
	}

	/**
	 *  IPアドレスチェック
	 * @param address アドレス
	 * @return IPアドレスであるか
	 */
	private boolean checkIpAddress(String address) {

		// The pattern is compiled on each call; matches requires the whole string to fit, so
		// surrounding spaces make it fail.
		final Pattern ADDRESS_PATTERN = Pattern.compile(IP_ADDRESS_V4_REGEX);

		Matcher matcher = ADDRESS_PATTERN.matcher(address);
		return matcher.matches();
	}

	/** 送信スレッド  */
	public class SendThread extends Thread {

		// デバッグ用
		private static final String CLASS_NAME = "SendThread";
		//送信例外
		private PrinterException mException = null; // 送信例外
		// 送信完了フラグ
		private boolean mComplete = true;
		// タイムアウト有効フラグ
		private boolean mTimeoutThrown  = false;
		// 送信合計サイズ
		private int mSendTotalSize = 0;
		// 送信データ
		private byte[] mBuffer;
		// 送信ソケット種別
		private int mSocketType;
		// 送信オフセット
		private int mOffset;
		// 送信サイズ
		private int mSize;
		// 同期オブジェクト
		private final Object mTimeoutThrownSync = new Object();
		// Set by close() to end the thread
		private volatile boolean mStop = false;


		/**
		 * One SendThread per socket kind is reused for every job; mComplete true means idle, and
		 * startSend hands a job over by clearing it. The thread runs at minimum priority while
		 * idle and at normal priority while a job runs.
		 */
		public SendThread() {

			setPriority(Thread.MIN_PRIORITY);
		}

		/**
		 * Sets buffer, offset, size and socket kind before clearing mComplete, so once the worker
		 * sees a pending job its fields are already in place. On a resetting print socket the job
		 * is not started and ERROR_CANCELLED waits for the caller.
		 */
		public void startSend(byte[] buffer, int offset, int size, int socketType) {

			synchronized(mSendCompleteSync) {

				LogCatUtil.debug(CLASS_NAME, "startSend", 2, "size=" + size);
				// 送信スレッド優先度上げる
				setPriority(Thread.NORM_PRIORITY);
				mBuffer     = buffer;
				mOffset     = offset;
				mSize       = size;
				mSocketType = socketType;
				mSendTotalSize = 0;

				if (socketType == SOCKET_TYPE_PRINT && isResetting()) {

					mException = new PrinterException(
							PrinterException.ERROR_CANCELLED,
							"Send cancelled.");
				} else {

					mException = null;
					setmComplete(false);
				}
			}
		}

		@Override
		public void run() {

			// Loops until close has set mStop and no job is pending, so a job started before close
			// still runs to its end.
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			// The thread sleeps 1 ms while idle and ends once idle after close(). Work is handed
			// over only by setting mComplete to false.
			while (!mStop || !isComplete())  {

				if (isComplete()) {

					try {

						sleep(1L);
					} catch (InterruptedException e) {
						//NOP
					}
				} else if (mSendTotalSize >= mSize) {

					// 一応…
					setmComplete(true);
				} else {

					// 1回の書き込みは最大1460バイトまで
					int sendSize = mSize - mSendTotalSize;
					// Each pass writes at most SEND_TCP_BUFFER_SIZE bytes and flushes, then
					// re-checks completion; if that size were 1460, a 4000-byte job would go out
					// as 1460, 1460 and 1080 bytes, and the pass after the last chunk marks the
					// job complete. A size of 0 completes on the first pass with no write.
					if (sendSize > SEND_TCP_BUFFER_SIZE) {

						sendSize = SEND_TCP_BUFFER_SIZE;
					}

					try {

						BufferedOutputStream outputStream = null;
						// The stream field is read again on each pass, so a reconnect by
						// preprocessor between jobs is picked up.
						if (mSocketType == SOCKET_TYPE_STATUS) {

							outputStream = mStatusOutputStream;
						} else {
							outputStream = mOutputStream;
						}

						// mOffset + mSendTotalSize walks through the caller's slice: with offset
						// 100 and two 1460-byte chunks written, the third chunk starts at index
						// 3020.
						outputStream.write(mBuffer, mOffset + mSendTotalSize, sendSize);
						LogCatUtil.debug(CLASS_NAME, "run", 2, "write sendSize=" + sendSize);
						outputStream.flush();
						// The total grows only after write and flush both return, so a failed
						// chunk is not counted in getSendSize.
						mSendTotalSize += sendSize;
					} catch (Exception e) {

						LogCatUtil.debug(CLASS_NAME, "run", 2, "Send data failed.\n" + e.getMessage());

						// During a reset the failure is reported as a cancel and the connection is
						// not closed.
						if (SOCKET_TYPE_PRINT == mSocketType && isResetting()) {

							// リセットによる送信キャンセル
							mException = new PrinterException(
									PrinterException.ERROR_CANCELLED,
									"Send cancelled.");
							setmComplete(true);
						} else {

							// If the caller already timed out, the failure is left unreported and
							// the sockets stay open; the caller has already marked the job
							// complete, so the worker idles.
							if (!ismTimeoutThrown()) {

								// Otherwise the connection is treated as lost: both sockets after
								// a print failure, or the status socket alone, are closed before
								// the error is recorded.
								connectionLost(mSocketType);
								mException = new PrinterException(
										PrinterException.ERROR_PORT_NOT_OPENED,
										"Port closed.");
								setmComplete(true);
							}
						}

					} finally {

						// The timeout flag lasts for one chunk attempt, and the reset flag is
						// cleared after the first print chunk attempt that sees it, whether that
						// write succeeded or failed.
						if (ismTimeoutThrown()) {
							// タイムアウトフラグを戻す
							setmTimeoutThrown(false);
						}

						if (mSocketType == SOCKET_TYPE_PRINT && isResetting()) {

							// リセット状態を元に戻す。
							setmIsResetting(false);
						}
					}
				}
			}
		}

		/**
		 * Read under mSendCompleteSync, the same lock that startSend and setmComplete write under.
		 */
		public boolean isComplete() {

			synchronized(mSendCompleteSync) {

				return mComplete;
			}
		}

		public boolean ismTimeoutThrown() {

			synchronized(mTimeoutThrownSync) {

				return mTimeoutThrown;
			}
		}

		public PrinterException getException() {

			return mException;
		}

		public int getSendSize() {

			return mSendTotalSize;
		}

		/**
		 * Dropping to minimum priority on completion pairs with the raise in startSend.
		 */
		private void setmComplete(boolean complete) {

			synchronized(mSendCompleteSync) {
				if (complete) {

					// 送信スレッド優先度落とす
					setPriority(Thread.MIN_PRIORITY);
				}
				mComplete = complete;
				LogCatUtil.debug(CLASS_NAME, "SendThread::setmComplete", 2, "mComplete = " + mComplete);
			}
		}

		private void setmTimeoutThrown(boolean timeoutThrown) {

			synchronized(mTimeoutThrownSync) {

				mTimeoutThrown  = timeoutThrown;
			}
		}
	}

	/**  受信スレッド  */
	public class ReceiveThread extends Thread {

		private static final String CLASS_NAME = "ReceiveThread";
		// 受信例外
		private PrinterException mException = null;
		// 受信ソケット種別
		private int mSocketType = SOCKET_TYPE_PRINT;
		// 受信完了フラグ
		private boolean mComplete = true;
		// 受信データ
		private byte[] mReceiveData = null;
		// 1回のみ受信フラグ
		private boolean mIsReceiveOnce = false;
		// Set by close() to end the thread
		private volatile boolean mStop = false;


		/**
		 * Like SendThread, one instance per socket kind is reused and mComplete true means idle.
		 * In polling mode the worker checks available() every 10 ms until data arrives; in once
		 * mode it completes after a single check.
		 */
		public ReceiveThread() {

			// 待機中は優先度を最低にする
			setPriority(Thread.MIN_PRIORITY);
		}

		/**  受信開始  */
		public void startReceive(int socketType, boolean isReceiveOnce) {

			// Clears the previous data and error before marking the job pending, so a result from
			// an earlier job is not returned for this one.
			synchronized(mReceiveCompleteSync) {

				// 受信スレッド優先度上げる
				setPriority(Thread.NORM_PRIORITY);
				mException = null;
				mSocketType = socketType;
				mReceiveData = null;
				mComplete = false;
				mIsReceiveOnce = isReceiveOnce;

			}
		}

		@Override
		public void run() {


			LogCatUtil.debug(CLASS_NAME, "run", 0);

			while (!mStop || !isComplete()) {

				if (isComplete()) {

					try {

						sleep(1L);
					} catch (InterruptedException ie) {
						// NOP
					}

				} else {

					try {

						BufferedInputStream inputStream = null;
						if (mSocketType == SOCKET_TYPE_STATUS) {

							inputStream = mStatusInputStream;
						} else {
							inputStream = mInputStream;
						}

						// available() counts only bytes readable without blocking, so the read
						// takes exactly what had arrived; a reply split across packets can come
						// back over more than one receive call.
						int availableSize = inputStream.available();
						if (availableSize > 0) {

							mReceiveData = new byte[availableSize];
							inputStream.read(mReceiveData);

							setmComplete(true);
						} else {

							// In once mode an empty socket still ends the job, with mReceiveData
							// left null.
							if (mIsReceiveOnce) {

								setmComplete(true);
							}

							try {

								sleep(10);
							} catch (InterruptedException ie) {
								//NOP
							}
						}

					} catch (Exception e) {

						LogCatUtil.debug(CLASS_NAME, "run", 2, "Receive data failed.\n" + e.getMessage());

						// Any exception is treated as a lost connection: the sockets are closed as
						// connectionLost does and ERROR_PORT_NOT_OPENED is recorded for the
						// waiting caller.
						connectionLost(mSocketType);

						mException = new PrinterException(
								PrinterException.ERROR_PORT_NOT_OPENED,
								"Port closed.");

						setmComplete(true);
					}
				}
			}
		}

		public boolean isComplete() {

			synchronized(mReceiveCompleteSync) {

				return mComplete;
			}
		}

		public PrinterException getException() {

			return mException;
		}

		public byte[] getReceiveData() {

			return mReceiveData;
		}

		private void setmComplete(boolean complete) {

			synchronized(mReceiveCompleteSync) {
				if (complete) {

					// 受信スレッド優先度落とす
					setPriority(Thread.MIN_PRIORITY);
				}
				mComplete = complete;
				LogCatUtil.debug(CLASS_NAME, "ReceiveThread::setmComplete", 2, "mComplete = " + mComplete);
			}
		}
	}



	/** ブロードキャストスレッド */
	public class BroadcastSendThread extends Thread {


		/**
		 * One instance runs one discovery. Each of mRetry rounds schedules a
		 * CloseDatagramSocketTimerTask that closes the datagram socket after mTimeout ms; the
		 * close ends the blocking receive and with it the round, and the next round opens a new
		 * socket.
		 */
		private static final String CLASS_NAME = "BroadcastSendThread";

		private int mTimeout;
		private int mRetry;

		/**
		 * Read by the discovery thread and written by cancel() on another thread.
		 */
		private volatile boolean mCancel;

		/**
		 * Shared with the timer thread and the thread calling cancel, both of which close it and
		 * set it to null.
		 */
		DatagramSocket mSocket;

		public BroadcastSendThread(int timeout, int retry) {

			mTimeout = timeout;
			mRetry   = retry;
			mSocket  = null;
			mCancel  = false;
		}

		@Override
		public void run() {
			LogCatUtil.debug(CLASS_NAME, "run", 0);

			// 検索パケット
			DatagramPacket searchPacket = null;
			// 受信パケット
			DatagramPacket receivePacket = null;
			// count-- > 0 gives exactly mRetry rounds: retry 3 runs three, while retry 0 or less
			// runs none and finishEvent reports code 1 at once.
			int count = mRetry;

			// タイムアウト用タイマー(リトライ間隔用)
			Timer timer = new Timer();

			CloseDatagramSocketTimerTask task = null;

			// Broadcastに失敗した場合の対応
			try {

				// Replies are received into this one 256-byte buffer, so DatagramSocket cuts a
				// longer datagram to 256 bytes.
				byte[] receiveData = new byte[256];

				while (count-- > 0 && !mCancel) {

					// The task is given mBroadcastSendThread, the manager field that
					// startDiscoveryPrinter set to this thread.
					task = new CloseDatagramSocketTimerTask(mBroadcastSendThread);
					timer.schedule(task, mTimeout);

					// The request packet is built once and resent unchanged in every round,
					// addressed to BROADCAST_ADDRESS on the status port.
					if (searchPacket == null) {
						// パケット作製
						TcpRequestPacket packet = new TcpRequestPacket((byte) -120);
						byte[] packetData = packet.getPacketData();

						searchPacket = new DatagramPacket(
								packetData,
								packetData.length,
								new InetSocketAddress(BROADCAST_ADDRESS, STATUS_PORT_NO));
					}

					if (receivePacket == null) {
						receivePacket = new DatagramPacket(
								receiveData, 256);
					}


					// A new socket is opened when the previous round's timer has closed and
					// cleared the old one.
					if (mSocket == null) {

						// ソケット生成
						mSocket = new DatagramSocket();
					}

					// ブロードキャスト送信
					mSocket.send(searchPacket);

					// キャンセル確認
					if (mCancel) {
						break;
					}

					// 受信待ち
					int i, len;

					// ヘッダを一時保持する配列
					byte[] bodyData = new byte[256];
					// Parser state is per round and carries over between datagrams of the round:
					// headerIndex tracks the position inside a 13-byte header, bodySize the body
					// bytes still due, and infoSize the write position in printerInfoData.
					byte[] printerInfoData = new byte[128];

					// プリンタ情報の格納位置
					int infoSize = 0;
					// 残りボディサイズ
					int bodySize = 0;
					// ヘッダ格納位置(-1はヘッダ外)
					int headerIndex = -1;

					boolean checkFlg = false;

					// A round ends when its timer task leaves STATE_SCHEDULED or on cancel; these
					// checks run only after receive returns or throws.
					while (task.mState == CloseDatagramSocketTimerTask.STATE_SCHEDULED && !mCancel) {

						try {

							// receive blocks until a datagram comes or the socket is closed by the
							// timer or by cancel, which throws SocketException.
							mSocket.receive(receivePacket);

							len = receivePacket.getLength(); // とれたデータのサイズを取る
							// checkFlg is cleared at the start of every datagram, so a body
							// continued from an earlier datagram is counted down but not stored.
							checkFlg = false;
							// データ解析
							for (i = 0; i < len; i++) {

								// Body bytes are counted down first; only the body of a matching
								// header is copied, and its last byte triggers parsing.
								if (bodySize > 0){

									bodySize--;

									if (checkFlg) {
										// プリンタ情報取得

										printerInfoData[infoSize] = receiveData[i];
										infoSize++;

										// When the count reaches zero the collected bytes are
										// parsed into model name, MAC and IP.
										if(bodySize == 0) {

											//メインボディ情報処理...最後まですべて読んだ
											PrinterBaseInfo info = new PrinterBaseInfo(printerInfoData);
											// データをプリンタバッファに格納
											String printerName = info.getModelName();
											String printerMac = info.getMacAddress();
											String printerAdd = info.getIpAddress();

											if (!checkDuplicateDevice(printerName, printerMac, printerAdd)) {
												// 新規のプリンタを追加
												mPrinterList.add(new PrinterInfo(printerName, printerMac, printerAdd));
											}
										}
									}

								} else if (headerIndex != -1) {

									// The 'S' itself is not stored: header bytes go to bodyData[1]
									// through bodyData[12].
									bodyData[headerIndex] = receiveData[i];
									headerIndex++;

									// headerIndex has already moved on, so 6 tests the fifth byte
									// after 'S' and 7 the sixth; both must match for the body to
									// be kept.
									if (headerIndex == 6) {
										// 0xC1 ならプリンタ情報として扱う
										if (receiveData[i] == (byte) 0xC1) {
											checkFlg = true;
										}
									} else if (headerIndex == 7) {
										// 0x88 以外は対象外
										if (receiveData[i] != (byte) 0x88) {
											checkFlg = false;
										}
									} else if (headerIndex == 13) {
										// ヘッダ末尾:ボディサイズ取得
										bodySize = (bodyData[12] & 0xff) * 256 + (bodyData[11] & 0xff) - headerIndex;
										headerIndex = -1;
										infoSize = 0;
									}

								} else if (receiveData[i] == 0x53) {
									// ヘッダ開始('S')
									headerIndex = 1;
									checkFlg = false;
								}
							}
						} 	catch(SocketException e){
							// ソケットが閉じられた場合は状態を確認して継続
						} catch (ArrayIndexOutOfBoundsException e) {

							// 解析状態を初期化
							headerIndex = -1;
							// Reached when a body exceeds the 128-byte printerInfoData; the parse
							// state is reset and the rest of that datagram is not read.
							bodySize = 0;
							infoSize = 0;
						} catch (Throwable e) {

							// After cancel() or the round's timer closes the socket, later
							// failures are expected and are ignored. Any other failure propagates
							// and ends discovery.
							if (!mCancel && task.mState == CloseDatagramSocketTimerTask.STATE_SCHEDULED) {
								throw e;
							}
						}
					}
				}
			} catch (IOException ie) {

				// Failures end discovery quietly; the finally block still reports finishEvent,
				// with code 1 unless cancelled.
				LogCatUtil.debug(
						CLASS_NAME,
						"run", 2,
						"Broadcast failed.\n"+ie.getMessage());

			} catch (RuntimeException re) {

				LogCatUtil.debug(
						CLASS_NAME,
						"run", 2,
						"Broadcast failed.\n"+re.getMessage());

			} finally {

				// スケジュール削除
				timer.cancel();
				// timer.cancel drops any pending close task; marking the last task cancelled keeps
				// it from closing a socket if it still runs.
				if (mCancel) {

					if (task != null) {
						task.setStatus(CloseDatagramSocketTimerTask.STATE_CANCELLED);
					}
				}

				// The listener is told the outcome, 2 for cancelled and 1 otherwise, then dropped,
				// and the discovery flag is cleared so startDiscoveryPrinter can start again.
				if (mListener != null) {

					mListener.finishEvent(
							new PrinterEvent(
									this,
									(mCancel ? 2 : 1)));
				}

				mListener = null;

				// プリンタ検索中フラグを落とす
				mIsDiscoveryPrinter = false;

				LogCatUtil.debug(CLASS_NAME, "run", 1);
			}
		}

		/**
		 *  機種重複チェック
		 * @param model 機種名
		 * @param mac マックアドレス
		 * @param ip IPアドレス
		 * @return 重複有無
		 */
		private boolean checkDuplicateDevice(String model, String mac, String ip){

			if(model == null || mac == null || ip == null){

				return true;
			}

			int nPrinter = mPrinterList.size();
			for (int i=0; i < nPrinter; i++) {

				PrinterInfo aInfo = mPrinterList.get(i);
				// macチェック
				if (mac.equals(aInfo.getMacAddress())) {

					aInfo.setIpAddress(ip);
					return true;
				}
			}
			return false;
		}

		/**  ソケットクローズ  */
		public void close() {

			// Called from the timer thread and from cancel; closing wakes a blocked receive with
			// SocketException.
			if (mSocket != null) {

				mSocket.close();
				mSocket = null;
			}
		}

		/* ブロードキャストキャンセル */
		public void cancel() {

			// Set before the socket closes, so the loop woken by the close sees the cancel.
			mCancel = true;

			close();
		}
	}

	/**
	 * 接続クラス
	 * 接続処理はブロックする箇所があるため
	 * スレッド化して実行
	 */
	public class ConnectThread extends Thread {

		private final static String CLASS_NAME = "ConnectThread";

		/**
		 * connect waits up to this many milliseconds while mPortAccessSync is held, so other opens
		 * and closes wait as long.
		 */
		private static final int CONNECT_TIMEOUT = 60000; // 接続タイムアウト(60秒)

		// IPアドレス
		private final String mIpAddress;
		// ポート番号
		private final int mPortNo;
		// 送信ソケット
		private Socket mSocket;
		// 受信ストリーム
		private BufferedInputStream mInputStream;
		// 送信ストリーム
		private BufferedOutputStream mOutputStream;
		// 送信ソケット種別
		private int mSocketType;
		// 例外
		private PrinterException mException;

		/**
		 * One ConnectThread makes one attempt; its results are read through the getters after
		 * join.
		 */
		public ConnectThread(String ipAddress, int portNo, int socketType) {

			mIpAddress    = ipAddress;
			mPortNo       = portNo;
			mSocket       = null;
			mInputStream  = null;
			mOutputStream = null;
			mSocketType = socketType;
			mException    = null;
		}

		@Override
		public void run() {

			LogCatUtil.debug(CLASS_NAME, "run", 0);

			try {

				// ソケット初期化
				mSocket = new Socket();

				// The duplicate check and the add happen in one hold of the lock, so two threads
				// cannot both open the same address and port.
				synchronized (mPortAccessSync) {

					for (String address : mListOpenAddress) {

						if (address.equals(mIpAddress + ":" + String.valueOf(mPortNo))) {

							// A pair already in the list is refused without connecting; the
							// unconnected Socket created above is still returned by getSocket.
							mException = new PrinterException(
									PrinterException.ERROR_SHARING_VIOLATION,
									"Port already open.");

							LogCatUtil.debug(CLASS_NAME, "run", 1);
							return;
						}
					}

					// ソケット接続
					mSocket.connect(
							new InetSocketAddress(
									InetAddress.getByName(mIpAddress), mPortNo),
									CONNECT_TIMEOUT);

					// バッファ生成
					mInputStream = new BufferedInputStream(mSocket.getInputStream());
					// The output buffer is SEND_TCP_BUFFER_SIZE bytes, the same size SendThread
					// writes before each flush.
					mOutputStream = new BufferedOutputStream(mSocket.getOutputStream(), SEND_TCP_BUFFER_SIZE);

					// Added only after both streams are built, so a failed attempt leaves no
					// entry.
					mListOpenAddress.add(mIpAddress + ":" + String.valueOf(mPortNo));
				}
			} catch (UnknownHostException uhe) {

				LogCatUtil.debug(
						CLASS_NAME,
						"run", 2, "Connection failed. " + uhe.getMessage());

				// Name lookup and runtime failures map to ERROR_ACCESS_DENIED; only I/O failures
				// map to ERROR_DEVICE_NOT_CONNECTED.
				mException = new PrinterException(
						PrinterException.ERROR_ACCESS_DENIED,
						"Failed to get handle.");

			} catch (RuntimeException re) {

				LogCatUtil.debug(
						CLASS_NAME,
						"run", 2, "Connection failed. " + re.getMessage());

				mException = new PrinterException(
						PrinterException.ERROR_ACCESS_DENIED,
						"Failed to get handle.");

			} catch (IOException ie) {

				LogCatUtil.debug(
						CLASS_NAME,
						"run", 2, "Connection failed. " + ie.getMessage());

				// connectionFailed acts on the manager's current socket fields of this kind, not
				// on the socket this thread created.
				connectionFailed(mSocketType);

				mException = new PrinterException(
						PrinterException.ERROR_DEVICE_NOT_CONNECTED,
						"Failed to connect.");

			}

			LogCatUtil.debug(CLASS_NAME, "run", 1);
		}

		public Socket getSocket() {

			return mSocket;

		}

		public BufferedInputStream getInputStream() {

			return mInputStream;
		}

		public BufferedOutputStream getOutputStream() {

			return mOutputStream;
		}

		public PrinterException getException() {

			return mException;
		}
	}

	/** ソケットキーピングタイマータスク */
	public class SocketKeepingTimerTask extends TimerTask {

		private static final String CLASS_NAME = "SocketKeepingTimerTask";

		public static final int STATE_SCHEDULED = 0; // スケジュール済み
		public static final int STATE_COMPLETE  = 1; // 完了
		public static final int STATE_CANCELLED = 2; // キャンセル

		private final Object mSocketKeepingSync; // ソケットキーピング用同期オブジェクト
		private int mState;                    // 状態
		private int mSocketType;

		/**
		 * Closes one socket kind when it fires, unless setStatus marked it complete or cancelled
		 * first; it holds the keeping lock passed in while checking and closing, so a preprocessor
		 * holding the same lock cannot run in between.
		 */
		public SocketKeepingTimerTask(Object socketKeepingSync, int socketType) {

			mSocketKeepingSync = socketKeepingSync;
			mSocketType = socketType;
			mState = STATE_SCHEDULED;
		}

		@Override
		public void run() {

			synchronized (mSocketKeepingSync) {

				// スケジュールを発動したときにまだ完了またはキャンセルされていなければ処理実行
				if (mState == STATE_SCHEDULED) {

					closeConnection(mSocketType);
					mState = STATE_COMPLETE;
				}
			}
		}

		public int  getStatus() {

			return mState;
		}

		public void setStatus(int state) {

			mState = state;
		}
	}

	/** クローズデータグラムソケットタイマータスク*/
	public class CloseDatagramSocketTimerTask extends TimerTask {

		private static final String CLASS_NAME = "CloseDatagramSocketTimerTask";

		public static final int STATE_SCHEDULED = 0; // スケジュール済み
		public static final int STATE_COMPLETE  = 1; // 完了
		public static final int STATE_CANCELLED = 2; // キャンセル

		private BroadcastSendThread mThread; // UDPソケット送信スレッド
		private volatile int mState;         // 状態

		/**
		 * Fires once on the discovery Timer after the round's timeout; mState is volatile because
		 * the discovery loop reads it on another thread to decide whether its round is over.
		 */
		public CloseDatagramSocketTimerTask(BroadcastSendThread thread) {

			mState  = STATE_SCHEDULED;
			mThread = thread;
		}

		@Override
		public void run() {

			// スケジュールを発動したときにまだ完了またはキャンセルされていなければ処理実行
			if (mState == STATE_SCHEDULED) {

				// Set before the socket closes, so the loop woken by the close ends this round.
				mState = STATE_COMPLETE;
				mThread.close();
			}
		}

		public void setStatus(int state) {

			mState = state;
		}
	}

}
