package net.torrario.avg.sinclient;

/**
 * Holds the index of a label together with its type, which is either a text label or a number
 * label.
 */
class FlagParam {
	int index;			// ラベルのインデックス
	int type;			// ラベルのタイプ 文字ラベル、数字ラベル
}
