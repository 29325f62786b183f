package app.voice;

import app.audio.AudioCache;
import app.emoticon.MediaHelper;

import android.media.MediaRecorder;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public final class VoiceRecorder {
	private MediaRecorder recorder;
	private String filePath;
	// 文件位置
	private static String directoryName = "imVoice/"; 
	// 录音文件名称
	private static String defaultFileName = "defaultName.ik"; 

	
	@SneakyThrows
	public synchronized void startRecording() {					
		// A new cache path is taken on every call.
		filePath = AudioCache.getInstance().cacheAudio(null).getFilePath();		
		if (recorder == null) {
			try {
				// MediaRecorder needs this order: audio source, then output format, then output
				// file and encoder, then prepare before start.
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				// The container is AMR_NB at every API level, to match the AMR_NB encoder.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				}else{
					recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				}
				recorder.setOutputFile(filePath);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("err_unknown_startRecorder");
			}
		}
		
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("err_unknown_prepare");
		}

		recorder.start();
	}	
		
	@SneakyThrows
	private synchronized String readRecordedData() {
		
		// Reads the file of the latest recording.
		File file = new File(filePath);
		if (file.exists()) {
			BufferedInputStream bufferedInputStream = null;
			try {
				bufferedInputStream = new BufferedInputStream(new FileInputStream(file));          
		        // 设定字节数组缓冲区的长度
				int length = (int) file.length(); 
		        // 定义字节数组缓冲区
				byte[] data = new byte[length];
		        // 一次性读入缓冲区
				int len = bufferedInputStream.read(data);
				
				// One read() may return fewer bytes than asked. Anything short of the whole file
				// fails. ISO-8859-1 maps each byte to one char, so every byte of the audio is kept.
				if (len == data.length) {
					return new String(data, "ISO-8859-1");
				} else {       
					throw new IOException("Entire file not read");
				}
			} catch (Exception e) { 
				e.printStackTrace();
				throw new Exception("err_unknown_getRecordedResource");
			} finally {
				// Close errors are ignored, so they never replace the result or the original
				// exception.
				try {
					if (bufferedInputStream != null) {
						bufferedInputStream.close();
					}
				} catch (Exception e) {
				}
			}				
		} else {
			throw new Exception("err_unknown_getRecordedResource");
		}
	}
			
	public synchronized void stop() {
		stopRecorder();
	}
	
	private synchronized MediaRecorder getRecorder() {
		return recorder;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	@SneakyThrows
	private synchronized void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				// Cleared so the next start builds a fresh recorder.
				recorder = null;
			} catch (Exception e) {
				e.printStackTrace();
				// stop throws when no audio has arrived yet; the recorder is released all the same.
				recorder.release();
				recorder = null;
				throw new Exception("err_unknown_stopRecording");
			}			
		}
	}
}
