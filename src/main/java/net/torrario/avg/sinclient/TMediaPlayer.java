/*
 * Plays audio files from storage on three fixed channels with one MediaPlayer each, so starting a
 * sound on a channel first stops and releases whatever that channel held. play prepares the file
 * synchronously on the caller's thread and leaves the channel empty if the file is missing or any
 * step fails. play2 first fetches a missing file through THttp and plays it on the main thread
 * once it arrives. volumeType is passed along but does not change the volume.
 */
package net.torrario.avg.sinclient;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 音声の再生。チャンネル 0:BGM 1:SE 2:ボイス。ストレージのファイルを再生する
 */
public class TMediaPlayer {
	public static final int ChannelBGM = 0;
	public static final int ChannelSE = 1;
	public static final int ChannelVoice = 2;

	private Context context;
	/**
	 * Indexed by the channel constants 0 to 2; a slot is null when nothing is loaded on that
	 * channel.
	 */
	private MediaPlayer[] players = new MediaPlayer[3];

	public TMediaPlayer(Context context) {
		this.context = context;
	}

	/**
	 * 再生する。再生できないファイルは飛ばす
	 *
	 * @param channel チャンネル
	 * @param file ストレージのファイル名
	 * @param loop ループ再生
	 * @param volumeType 音量の種類（0:BGM 1:SE 2:ボイス）。音量設定は無いので、どれも最大音量
	 */
	public void play(int channel, String file, boolean loop, int volumeType) {
		// The old player is released before the new file is checked, so a missing or broken file
		// leaves the channel silent rather than keeping the previous sound.
		stop(channel, true);
		if (file == null || !((Avg)context).tstorage.checkFile(file)) {
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(((Avg)context).tstorage.getFile(file).getPath());
			player.setLooping(loop);
			player.prepare();
			player.start();
			// The player is stored only after start succeeds, so a player that failed is released
			// and never kept.
			players[channel] = player;
		} catch (IOException e) {
			player.release();
		} catch (IllegalArgumentException e) {
			player.release();
		} catch (IllegalStateException e) {
			player.release();
		}
	}

	/**
	 * ストレージに無いファイルはサーバーから取得してから再生する。取得に失敗したら何も再生しない
	 */
	public void play2(final int channel, final String file, final boolean loop, final int volumeType) {
		if (((Avg)context).tstorage.checkFile(file)) {
			play(channel, file, loop, volumeType);
		} else {
			((Avg)context).tHttp.get(file, new Runnable() {
				public void run() {
					play(channel, file, loop, volumeType);
				}
			});
		}
	}

	/**
	 * 停止する
	 *
	 * @param release true はプレイヤーを解放する。false は一時停止のみで、次の play で解放される
	 */
	public void stop(int channel, boolean release) {
		MediaPlayer player = players[channel];
		if (player == null) {
			return;
		}
		// pause is called only while playing, so a player that has finished or is already paused
		// is left as it is.
		if (player.isPlaying()) {
			player.pause();
		}
		// Without release the paused player stays in its slot: isPlaying then returns false, and
		// the next play or stop with release frees it.
		if (release) {
			player.release();
			players[channel] = null;
		}
	}

	public void stopVoice(boolean release) {
		stop(ChannelVoice, release);
	}

	public void stopall(boolean release) {
		for (int i = 0; i < players.length; i++) {
			stop(i, release);
		}
	}

	public boolean isPlaying(int channel) {
		// False both for an empty slot and for a player that is paused or has finished.
		return players[channel] != null && players[channel].isPlaying();
	}

	public boolean isPlayingVoice() {
		return isPlaying(ChannelVoice);
	}
}
