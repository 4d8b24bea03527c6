/*
 * Plays 16-bit mono PCM through a streaming AudioTrack and reports playback progress through
 * Callback. Callers register chunk contexts with enqueueContext, and each later enqueueAudio pairs
 * with the oldest waiting context. A writer thread drains packets into the track and queues a
 * timed Receipt for each packet that has a chunkId. A receipt thread reports each due receipt once
 * per chunkId and rechecks turn completion. A turn completes once markAudioDone has marked it and
 * no packet or receipt with its key is left; completedRuns keeps that callback to one per key.
 * init starts both threads; stopAll drops pending work and resets the frame counters; release
 * stops everything.
 */
package com.renroza.live;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * PCM 播放器：按序把音频包写入 AudioTrack，按 chunk 发送播放回执，
 * 并在一轮（run_id + turn_id）音频全部放完时回调 onAudioCompleted。
 *
 * 回执时刻由本地 DelayQueue 按“已写入但未播放”的帧数换算；
 * 从 DelayQueue 取出时按 chunkId 去重后回调 onChunkPlayed(chunkId, runId, turnId)。
 */
public class PcmPlayer {
  private static final String TAG = "PcmPlayer";
  private static final int SAMPLE_RATE = Constants.OUTPUT_SAMPLE_RATE;
  /**
   * Bytes per millisecond is rate × 2 bytes per sample / 1000. Integer division means any trailing
   * fraction of a millisecond in a packet is not counted.
   */
  private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000; // 96
  /**
   * init uses the larger of this and the platform minimum.
   */
  private static final int BUFFER_BYTES = 80 * BYTES_PER_MS;      // 80ms 缓冲

  /**
   * onChunkPlayed runs on the receipt thread; onAudioCompleted may run on the receipt thread, the
   * writer thread or the caller of markAudioDone.
   */
  public interface Callback {
    /** 某个 chunk 已播放完毕（回执） */
    void onChunkPlayed(String chunkId, String runId, String turnId);

    /** 当前这一轮（run_id + turn_id）的音频已经全部放完 */
    void onAudioCompleted(String runId, String turnId);
  }

  /**
   * A null callback means events are still tracked but not reported.
   */
  private volatile Callback callback;

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  /**
   * Written by init and nulled by release; the worker threads copy it to a local before use.
   */
  private AudioTrack track;

  /** 待写入 AudioTrack 的音频包；chunkId 可为空，此时不发回执 */
  private final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<>();

  /**
   * poll only returns a receipt once its deadline has passed.
   */
  private final DelayQueue<Receipt> receipts = new DelayQueue<>();

  /** 等待与下一段音频配对的 chunk_id 上下文队列 */
  private final ArrayDeque<Context> contexts = new ArrayDeque<>();

  /** 该轮（"runId|turnId"）已出 audio_done 的集合 */
  private final Set<String> doneRuns = ConcurrentHashMap.newKeySet();

  /** 该轮已发 audio_completed 的集合，保证幂等 */
  private final Set<String> completedRuns = ConcurrentHashMap.newKeySet();

  /** 已发过回执的 chunkId：同一 chunk 只回执一次 */
  private final Set<String> reportedChunks = ConcurrentHashMap.newKeySet();

  /** 累计“写进 AudioTrack”的帧数；回执按 (framesWritten - playbackHead) 换算，和排队时长解耦*/
  private volatile long framesWritten;

  /** 当前这一轮（最近写入的 runId|turnId）已写入 AudioTrack 的帧数 */
  private volatile String playingRun = "";
  /**
   * Restarts at zero whenever the writer sees a new run key, so stopAll measures only the most
   * recently written turn.
   */
  private volatile long runFramesWritten;

  /**
   * Gates enqueueAudio and both worker loops; release sets it false so the loops end within one
   * poll interval.
   */
  private volatile boolean running;
  private Thread writeThread;
  private Thread receiptThread;

  /**
   * 初始化并启动播放线程
   *
   * @return 成功为 true
   */
  public boolean init() {
    try {
      int minBuffer = AudioTrack.getMinBufferSize(
          SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
      int bufferSize = Math.max(minBuffer, BUFFER_BYTES);

      track = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build())
          .setAudioFormat(new AudioFormat.Builder()
              .setSampleRate(SAMPLE_RATE)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .build())
          .setBufferSizeInBytes(bufferSize)
          .setTransferMode(AudioTrack.MODE_STREAM)
          .build();

      // In stream mode a blocking write needs the track playing to free buffer space, so play
      // starts before the writer thread.
      track.play();
      // Set before the threads start so their while (running) loops do not exit at once.
      running = true;

      writeThread = new Thread(this::writeLoop, "moss-play-write");
      writeThread.start();
      receiptThread = new Thread(this::receiptLoop, "moss-play-receipt");
      receiptThread.start();

      Log.d(TAG, "播放器就绪 rate=" + SAMPLE_RATE + " buffer=" + bufferSize);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "播放器初始化失败", e);
      // Undoes partial setup, including a track or thread that was already created.
      release();
      return false;
    }
  }

  /** 登记下一段音频对应的 chunkId / runId / turnId */
  public void enqueueContext(String chunkId, String runId, String turnId) {
    // Nothing is queued here, so the audio meant for this chunk will pair with the next waiting
    // context, if there is one.
    if (chunkId == null || chunkId.isEmpty()) {
      return;
    }
    synchronized (contexts) {
      contexts.addLast(new Context(chunkId, runId, turnId));
    }
  }

  /**
   * 将一段 PCM 播放到{@link AudioTrack}
   */
  public void enqueueAudio(byte[] pcm) {
    // Audio before init or after release is dropped, and an empty segment does not use up a
    // context.
    if (!running || pcm == null || pcm.length == 0) {
      return;
    }
    Context ctx;
    synchronized (contexts) {
      // Pairing is strict FIFO, so enqueueContext and enqueueAudio calls must arrive in matching
      // order.
      ctx = contexts.pollFirst();
    }
    if (ctx == null) {
      // 未指派 chunk：仍要播放，但不会发回执
      packets.offer(new Packet(pcm, null, "", ""));
    } else {
      packets.offer(new Packet(pcm, ctx.chunkId, ctx.runId, ctx.turnId));
    }
  }

  /**
   *  audio_done 到达：标记该轮，并检查队列是否已空
   */
  public void markAudioDone(String runId, String turnId) {
    String r = runId == null ? "" : runId;
    String t = turnId == null ? "" : turnId;
    // checkCompletion ignores empty runIds as well, so such a mark could never complete.
    if (r.isEmpty()) {
      return;
    }
    doneRuns.add(runKey(r, t));
    // Checked now in case this turn's packets and receipts are already gone; otherwise the writer
    // or receipt thread checks later.
    checkCompletion(r, t);
  }

  /**
   * 打断：丢弃未播放的音频、回执与上下文，清空 {@link AudioTrack}
   *
   * @return 当前这一轮已播放的音频毫秒数（估算）
   */
  public long stopAll() {
    List<Packet> dropped = new ArrayList<>();
    packets.drainTo(dropped);
    long dropMs = 0;
    for (Packet p : dropped) {
      dropMs += p.data.length / BYTES_PER_MS;
    }
    // Receipts still waiting are chunks written but not yet reported, so their durations count as
    // dropped.
    for (Receipt r : receipts) {
      dropMs += r.durationMs;
    }
    receipts.clear();
    synchronized (contexts) {
      contexts.clear();
    }

    AudioTrack t = track;
    long playedMs = 0;
    if (t != null) {
      try {
        // Played = what this turn wrote to the track less what the track has not played yet.
        long inFlight = Math.max(0, framesWritten - t.getPlaybackHeadPosition());
        // Example at 48000 Hz: framesWritten 48000 and head 40000 give 8000 frames in flight; with
        // runFramesWritten 24000, 16000 frames were played, which is 333 ms.
        playedMs = Math.max(0, runFramesWritten - inFlight) * 1000 / SAMPLE_RATE;
        t.pause();
        t.flush();
        // Both counters restart at zero together with the flushed track.
        framesWritten = 0;
        runFramesWritten = 0;
        t.play();
      } catch (Exception e) {
        Log.w(TAG, "flush 失败", e);
      }
    }
    if (dropMs > 0) {
      Log.d(TAG, "打断：丢弃未播放 " + dropMs + "ms");
    }
    return playedMs;
  }

  public void release() {
    running = false;
    packets.clear();
    receipts.clear();
    synchronized (contexts) {
      contexts.clear();
    }
    // 先把字段置空再 release，避免其他线程继续使用已释放的 AudioTrack
    AudioTrack t = track;
    track = null;
    if (t != null) {
      try {
        t.pause();
        t.flush();
        t.release();
      } catch (Exception ignored) {
      }
    }
    // Each join waits at most 400 ms; the loops poll in 100 ms steps and check running, so they
    // normally exit within that time.
    joinQuietly(writeThread);
    joinQuietly(receiptThread);
    writeThread = null;
    receiptThread = null;
    Log.d(TAG, "播放器已释放");
  }

  private static void joinQuietly(Thread t) {
    if (t == null) {
      return;
    }
    try {
      t.join(400);
    } catch (InterruptedException ignored) {
      // Restores the interrupt flag that join cleared.
      Thread.currentThread().interrupt();
    }
  }

  /** 写入 AudioTrack */
  private void writeLoop() {
    while (running) {
      try {
        // The timed poll lets the loop recheck running at least every 100 ms.
        Packet p = packets.poll(100, TimeUnit.MILLISECONDS);
        if (p == null) {
          continue;
        }
        // 快照局部引用：release 会把字段置 null，直接用字段会在释放窗口竞争 NPE
        AudioTrack t = track;
        if (t == null) {
          // A null track means release is underway, so the writer exits.
          return;
        }
        int offset = 0;
        // A streaming write can accept fewer bytes than offered, so it repeats from offset; a zero
        // or error result ends the packet and drops its remaining bytes.
        while (offset < p.data.length && running) {
          int n = t.write(p.data, offset, p.data.length - offset);
          if (n <= 0) {
            break;
          }
          offset += n;
        }
        // 16-bit mono uses 2 bytes per frame, so a 960-byte packet adds 480 frames, which is 10
        // ms. Only the bytes the track took are counted.
        framesWritten += offset / 2;
        String run = runKey(p.runId, p.turnId);
        // A change of key starts a new per-turn count, so alternating keys each restart from zero.
        if (!run.equals(playingRun)) {
          playingRun = run;
          runFramesWritten = 0;
        }
        runFramesWritten += offset / 2;
        if (p.chunkId != null) {
          // 等效回执时刻 = 现在 + (已写入帧 - 已播放帧) 对应的时长
          int head = t.getPlaybackHeadPosition();
          long inFlightFrames = Math.max(0, framesWritten - head);
          // Example at 48000 Hz: framesWritten 12000 and head 7200 leave 4800 frames, which is 100
          // ms, so the receipt falls due in 105 ms, with 5 ms of margin.
          long clearAtMs = 1000L * inFlightFrames / SAMPLE_RATE + 5;
          receipts.offer(new Receipt(
              System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(clearAtMs),
              p.data.length / BYTES_PER_MS, p.chunkId, p.runId, p.turnId));
        }
        checkCompletion(p.runId, p.turnId);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** 从回执队列取出到期回执，去重后通过 callback.onChunkPlayed() 回调出去 */
  private void receiptLoop() {
    while (running) {
      try {
        Receipt r = receipts.poll(100, TimeUnit.MILLISECONDS);
        if (r == null) {
          continue;
        }
        // add returns false for a chunkId already reported in any turn, so the callback is
        // skipped.
        if (!reportedChunks.add(r.chunkId)) {
          continue; // 已回执过：绝不重复
        }
        Callback cb = callback;
        if (cb != null) {
          cb.onChunkPlayed(r.chunkId, r.runId, r.turnId);
        }
        // This may have been the turn's last receipt after its audio_done came in.
        checkCompletion(r.runId, r.turnId);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** 当且仅当该轮已收到 audio_done、且队列里再没属于本轮的包或回执时，回调 onAudioCompleted() */
  private void checkCompletion(String runId, String turnId) {
    if (runId == null || runId.isEmpty()) {
      return;
    }
    String key = runKey(runId, turnId);
    // Exits unless the turn has been marked done and has not completed yet.
    if (!doneRuns.contains(key) || completedRuns.contains(key)) {
      return;
    }
    for (Packet p : packets) {
      if (key.equals(runKey(p.runId, p.turnId))) {
        return;
      }
    }
    for (Receipt r : receipts) {
      if (key.equals(runKey(r.runId, r.turnId))) {
        return;
      }
    }
    // add fails when another thread completed the key first, so only one caller invokes
    // onAudioCompleted.
    if (completedRuns.add(key)) {
      Callback cb = callback;
      if (cb != null) {
        cb.onAudioCompleted(runId, turnId == null ? "" : turnId);
      }
    }
  }

  private static String runKey(String runId, String turnId) {
    // A null part becomes empty, so (null, null) and ("", "") share the key "|".
    return (runId == null ? "" : runId) + "|" + (turnId == null ? "" : turnId);
  }

  private static class Packet {
    final byte[] data;
    final String chunkId;
    final String runId;
    final String turnId;

    Packet(byte[] data, String chunkId, String runId, String turnId) {
      this.data = data;
      this.chunkId = chunkId;
      this.runId = runId;
      this.turnId = turnId;
    }
  }

  private static class Context {
    final String chunkId;
    final String runId;
    final String turnId;

    Context(String chunkId, String runId, String turnId) {
      this.chunkId = chunkId;
      this.runId = runId;
      this.turnId = turnId;
    }
  }

  private static class Receipt implements Delayed {
    final long deadlineNanos;
    final long durationMs;
    final String chunkId;
    final String runId;
    final String turnId;

    Receipt(long deadlineNanos, long durationMs, String chunkId, String runId, String turnId) {
      this.deadlineNanos = deadlineNanos;
      this.durationMs = durationMs;
      this.chunkId = chunkId;
      this.runId = runId;
      this.turnId = turnId;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Negative once the deadline has passed, which makes the receipt available.
      return unit.convert(deadlineNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
      // Orders receipts by the earliest deadline first.
      return Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
    }
  }
}
