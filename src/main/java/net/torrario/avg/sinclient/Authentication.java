package net.torrario.avg.sinclient;

/**
 * 購入確認のスタンドイン（stand-in for the store's billing check）。
 * ここではストアに接続できないので常に未購入と答える。bought を変えるのはテスト自身の呼び出しだけ。
 */
public class Authentication {
	/** 製品版を購入済みか */
	public boolean bought = false;
}
