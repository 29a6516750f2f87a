/*
 * Lists the cross states: four directions, each with a PRE_ form, plus CENTER.
 */
package sony.sdna.caracal;

//現在のクロス状態を示すenumクラス

enum NowCrossState {
	LEFT,
	PRE_LEFT,
	RIGHT,
	PRE_RIGHT,
	ZOOMIN,
	PRE_ZOOMIN,
	ZOOMOUT,
	PRE_ZOOMOUT,
	CENTER,
}
