/*
 * Records a voice message from the microphone as AAC in MP4 and plays a draft back. The audio is
 * held in a temp file that is deleted right after opening, so only the open RandomAccessFile
 * reaches it. start and preview each call close first, so a new session replaces the old one, and
 * both request exclusive transient audio focus; stop ends recording and returns the bytes after
 * size and header checks. Each callback compares the object it fired for with the current field,
 * so events from a released recorder or player are ignored. close is the shared teardown for the
 * recorder, player, audio focus and file.
 */
package ru.dorvinix.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Voice record/preview state backed by an unlinked temp file; every path releases recorder, player and audio focus. */
class ChatVoiceDraft implements AutoCloseable {
    private final Context context;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private AudioFocusRequest focus;
    private AudioManager audio;
    private RandomAccessFile file;

    ChatVoiceDraft(Context context){ this.context=context; }

    private void open() throws IOException {
        File temp=File.createTempFile("chat-voice-",".tmp",context.getCacheDir());
        try {
            file=new RandomAccessFile(temp,"rw");
            // After deletion the file stays readable and writable through the open descriptor
            // until it is closed.
            if(!temp.delete()) throw new IOException("Cannot unlink voice draft");
        } catch(IOException e) { close(); throw e; }
        finally { if(temp.exists()) temp.delete(); }
    }
    private AudioAttributes attributes(){ return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(); }
    private void focus(Runnable failed) throws IOException {
        audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The one-slot array lets the listener refer to the request it is built into; a focus loss
        // (negative change) tears down only if that request is still current, then reports
        // failure.
        final AudioFocusRequest[] candidate={null}; candidate[0]=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).setAudioAttributes(attributes()).setOnAudioFocusChangeListener(change->{ if(change<0&&focus==candidate[0]){ close(); failed.run(); } }).build();
        focus=candidate[0];
        if(audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IOException("Audio busy");
    }
    void start(Runnable limit,Runnable failed) throws Exception {
        close();
        try{
            // From API level S the MediaRecorder constructor takes a Context.
            open(); focus(failed); recorder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?new MediaRecorder(context):new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(44100); recorder.setAudioChannels(1);
            // Limits are 60000 ms and 850000 bytes; at 64000 bit/s a full minute is about 480000
            // bytes, so the duration limit is normally reached first.
            recorder.setAudioEncodingBitRate(64000); recorder.setMaxDuration(60000); recorder.setMaxFileSize(850000); recorder.setOutputFile(file.getFD());
            // Reaching a limit does not stop the recorder here; it only runs the limit callback.
            recorder.setOnInfoListener((m,w,e)->{ if(recorder==m&&(w==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED||w==MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) limit.run(); });
            recorder.setOnErrorListener((m,w,e)->{ if(recorder==m){ close(); failed.run(); } });
            recorder.prepare(); recorder.start();
        }catch(Exception e){ close(); throw e; }
    }
    ChatAttachmentData stop() throws Exception {
        try{
            if(recorder==null||file==null) throw new IOException("No recording"); recorder.stop(); recorder.release(); recorder=null;
            // The size must lie between 12 and 900000 bytes, which also keeps the int cast below
            // in range.
            long length=file.length(); if(length<12||length>900000) throw new IOException("Invalid voice size");
            byte[] data=new byte[(int)length];
            // Bytes 4 to 7 of an MP4 file hold the ftyp box type, which is the check used for a
            // well-formed recording.
            try{ file.seek(0); file.readFully(data); if(data[4]!='f'||data[5]!='t'||data[6]!='y'||data[7]!='p') throw new IOException("Invalid MP4"); return new ChatAttachmentData(data,"audio/mp4"); }
            catch(Exception e){ Arrays.fill(data,(byte)0); throw e; }
        } finally { close(); }
    }
    void preview(byte[] data,Runnable finished,Runnable failed) throws Exception {
        close();
        try{
            // Playback reads from a fresh unlinked copy of data, rewound to the start;
            // prepareAsync returns at once and playback begins in the prepared callback.
            open(); file.write(data); file.seek(0); focus(failed); player=new MediaPlayer(); player.setAudioAttributes(attributes()); player.setDataSource(file.getFD());
            player.setOnPreparedListener(p->{ if(player==p) p.start(); });
            player.setOnCompletionListener(p->{ if(player==p){ close(); finished.run(); } });
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion callback.
            player.setOnErrorListener((p,w,e)->{ if(player==p){ close(); failed.run(); } return true; });
            player.prepareAsync();
        }catch(Exception e){ close(); throw e; }
    }
    @Override public void close(){
        // Each field is cleared and its listeners detached before release, so a callback fired
        // during teardown does not act on the released object.
        if(recorder!=null){ MediaRecorder r=recorder; recorder=null; r.setOnInfoListener(null); r.setOnErrorListener(null); r.release(); }
        if(player!=null){ MediaPlayer p=player; player=null; p.setOnPreparedListener(null); p.setOnCompletionListener(null); p.setOnErrorListener(null); p.release(); }
        if(focus!=null&&audio!=null){ AudioFocusRequest f=focus; focus=null; audio.abandonAudioFocusRequest(f); }
        if(file!=null){ try{ file.close(); }catch(IOException ignored){} file=null; }
    }
}
