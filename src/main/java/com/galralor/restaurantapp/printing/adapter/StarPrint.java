/*
 * Sends one print job to a Star printer. print() opens the port with up to five attempts and
 * checks printer status inside a checked block. It then writes the built command bytes, waits for
 * the block to end, checks status again, and releases the port in its finally block. Commands are
 * either a raster bitmap or plain text, chosen from model capabilities looked up by printer name.
 * When the model can't print text and no bitmap exists, the receipt text is drawn into a bitmap
 * first, and failures surface as PrintException carrying error keys.
 */
package com.galralor.restaurantapp.printing.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.galralor.restaurantapp.printing.Connectivity;
import com.galralor.restaurantapp.printing.Job;
import com.galralor.restaurantapp.printing.PrintException;
import com.galralor.restaurantapp.printing.util.Async;
import com.galralor.restaurantapp.printing.util.LogHelper;
import com.galralor.restaurantapp.printing.util.View;
import com.galralor.restaurantapp.printing.util.star.ModelCapability;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.util.ArrayList;

public class StarPrint {

	private static final int CONNECT_MAX_TRIES = 5;
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int SEND_TIMEOUT_MS = 30000;
	private static final int INIT_SLEEP_MS = 1000;

	private Job mJob;
	private StarIOPort mPort;
	private StarPrinterStatus mLastStatus;

	public StarPrint(Job job) {
		mJob = job;
		mPort = null;
		mLastStatus = null;
	}

	/**
	 * A StarIOPortException is converted into a PrintException with err_failure and err_connect
	 * keys, while a PrintException from the status checks propagates unchanged; the finally block
	 * releases the port in both cases.
	 */
	public void print() throws PrintException {
		try {
			LogHelper.i(mJob, "BEFORE CONNECT");
			initPort();
			beginCheck();
			LogHelper.i(mJob, "AFTER CONNECT - BEFORE SEND");
			sendCommands();
			endCheck();
			LogHelper.i(mJob, "AFTER SEND");
		} catch (StarIOPortException e) {
			Log.e("PRINTING", "STAR error while printing: " + e.getMessage());
			ArrayList errorMessages = new ArrayList();
			errorMessages.add("err_failure");
			errorMessages.add("err_connect");
			throw new PrintException(errorMessages);
		} finally {
			cleanupPort();
		}
	}

	private void initPort() throws PrintException {
		int tryCounter;
		// Retries getPort until a call returns without throwing; after the fifth failure
		// (tryCounter == CONNECT_MAX_TRIES) it throws err_open_port, so the loop only falls
		// through after a success.
		for (tryCounter = 1; tryCounter <= CONNECT_MAX_TRIES; tryCounter++) {
			try {
				mPort = StarIOPort.getPort(
					getFullAddress(),
					"",
					CONNECT_TIMEOUT_MS,
					View.getActivityContext()
				);
				break;
			} catch (Exception e) {
				Log.e("PRINTING", "STAR GET PORT FAILED, ATTEMPT " + tryCounter + ": " + e.getMessage());
				if (tryCounter == CONNECT_MAX_TRIES) {
					throw new PrintException(PrintException.addMessage(null, "err_open_port"));
				}
			}
		}
		// A null port is rejected with ERR_INIT_FAILED before the one-second pause that precedes
		// the first status query.
		checkPort();
		Async.sleepWithoutException(INIT_SLEEP_MS);
	}

	private void beginCheck() throws StarIOPortException, PrintException {
		// The status from beginCheckedBlock is kept in mLastStatus so checkStatus can raise an
		// error before any bytes are written.
		mLastStatus = mPort.beginCheckedBlock();
		checkStatus();
	}

	private void sendCommands() throws StarIOPortException, PrintException {
		byte[] commands = getCommands();
		mPort.writePort(commands, 0, commands.length);
	}

	private void endCheck() throws StarIOPortException, PrintException {
		// The timeout has to be set before endCheckedBlock so that call's wait is bounded by
		// SEND_TIMEOUT_MS (30 s); its returned status is checked like the initial one.
		mPort.setEndCheckedBlockTimeoutMillis(SEND_TIMEOUT_MS);
		mLastStatus = mPort.endCheckedBlock();
		checkStatus();
	}

	private void cleanupPort() {
		try {
			StarIOPort.releasePort(mPort);
		} catch (StarIOPortException e) {
			Log.e("PRINTING", "STAR release port error: " + e.getMessage());
		}
	}

	/*
	 * ERROR CHECK FUNCTIONS
	 */
	private void checkPort() throws PrintException {
		if (mPort == null) {
			throw new PrintException(PrintException.addMessage(null, "ERR_INIT_FAILED"));
		}
	}

	/**
	 * Only an offline status is an error, and a null status passes. Each set fault flag adds its
	 * own key: cover open plus paper empty yields [err_cover_open, err_paper_empty], and offline
	 * with no specific flag yields just err_offline.
	 */
	private void checkStatus() throws PrintException {
		if (mLastStatus == null || !mLastStatus.offline) {
			return;
		}
		ArrayList errorMessages = new ArrayList();
		if (mLastStatus.coverOpen) {
			errorMessages.add("err_cover_open");
		}
		if (mLastStatus.receiptPaperEmpty) {
			errorMessages.add("err_paper_empty");
		}
		if (mLastStatus.overTemp) {
			errorMessages.add("err_overheat_head");
		}
		if (mLastStatus.cutterError) {
			errorMessages.add("err_autocutter");
		}
		if (mLastStatus.headThermistorError) {
			errorMessages.add("err_head_thermistor");
		}
		if (mLastStatus.voltageError) {
			errorMessages.add("err_voltage");
		}
		if (mLastStatus.unrecoverableError) {
			errorMessages.add("err_unrecover");
		}
		if (errorMessages.isEmpty()) {
			errorMessages.add("err_offline");
		}
		throw new PrintException(errorMessages);
	}

	/*
	 * GETTER FUNCTIONS
	 */
	private String getFullAddress() {
		String fullAddress = mJob.printer.address;
		// Bluetooth addresses get the BT: prefix for getPort, so AA:BB:CC:DD:EE:FF becomes
		// BT:AA:BB:CC:DD:EE:FF; other connectivity keeps the address unchanged.
		if (mJob.printer.connectivity == Connectivity.BLUETOOTH) {
			fullAddress = "BT:" + fullAddress;
		}
		return fullAddress;
	}

	private byte[] getCommands() throws PrintException {
		if (!hasBitmapReceipt() && !hasTextSupport()) {
			// edge case: no bitmap receipt and the printer can't print text, so render the text to a bitmap
			Log.i("PRINTING", "STAR edge case: no custom printing + only raster printer");
			// Storing the rendered bitmap on the receipt makes hasBitmapReceipt true for the check
			// below, and it stays on the Receipt object, which may be shared with other jobs.
			mJob.receipt.bitmap = getBitmapFromView();
		}

		// A bitmap is sent only when the model is known and raster-capable; otherwise text is sent
		// if supported. A bitmap on a model with neither capability ends in
		// ERR_NO_PRINTING_SUPPORT.
		if (hasBitmapReceipt() && hasRasterSupport()) {
			Log.i("PRINTING", "STAR printing raster");
			return getBitmapCommands();
		} else if (hasTextSupport()) {
			Log.i("PRINTING", "STAR printing text");
			return getTextCommands();
		} else {
			throw new PrintException(PrintException.addMessage(null, "ERR_NO_PRINTING_SUPPORT"));
		}
	}

	private boolean hasBitmapReceipt() {
		return mJob.receipt.bitmap != null;
	}

	private byte[] getTextCommands() {
		ICommandBuilder builder = StarIoExt.createCommandBuilder(getEmulation());
		// getBytes() encodes with the platform default charset.
		byte[] textCommand = mJob.receipt.text.getBytes();

		builder.beginDocument();

		builder.append(textCommand);
		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();

		return builder.getCommands();
	}

	private byte[] getBitmapCommands() {
		ICommandBuilder builder = StarIoExt.createCommandBuilder(getEmulation());
		Bitmap bitmap = mJob.receipt.bitmap;

		builder.beginDocument();
		builder.appendBitmap(bitmap, false);
		builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

		builder.endDocument();

		return builder.getCommands();
	}

	/*
	 * CAPABILITIES OF PRINTER
	 */
	private StarIoExt.Emulation getEmulation() {
		int model = getModelCode();
		if (model == -1) {
			// unknown model: default to StarLine emulation
			return StarIoExt.Emulation.StarLine;
		}
		return ModelCapability.getEmulation(model);
	}

	private boolean hasTextSupport() {
		// An unknown model (-1) counts as text-capable but, per hasRasterSupport, never as
		// raster-capable, so it always takes the text path.
		return getModelCode() == -1 || ModelCapability.canPrintText(getModelCode());
	}

	private boolean hasRasterSupport() {
		return getModelCode() != -1 && ModelCapability.canPrintRaster(getModelCode());
	}

	private int getModelCode() {
		// The model is looked up from the upper-cased printer name, and the lookup is recomputed
		// on each call.
		return ModelCapability.getModel(mJob.printer.name.toUpperCase());
	}

	/*
	 * EDGE CASE PAINTING
	 */
	// paint raster from text if printer doesn't support text..
	private Bitmap getBitmapFromView() {
		// Text wraps at a fixed 500-pixel width in 24-unit bold, and the bitmap height is the
		// laid-out text height, so longer receipts give taller images.
		int width = 500;
		int textSize = 24;
		Paint textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextSize((float) textSize);
		TextPaint tp = new TextPaint(textPaint);
		StaticLayout sLayout = new StaticLayout(mJob.receipt.text, tp, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		int height = sLayout.getHeight();
		// RGB_565 has no alpha, and the canvas is filled white before drawing so areas without
		// text stay blank.
		Bitmap bitmap = Bitmap.createBitmap(sLayout.getWidth(), height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.translate(0.0f, 0.0f);
		sLayout.draw(canvas);
		return bitmap;
	}

}
