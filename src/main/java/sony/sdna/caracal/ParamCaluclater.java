/*
 * Maps the slot positions 0–6 of a seven-slot arc to a size, alpha and margins inside a parent of
 * the given width and height. The values are symmetric around slot 3, which is the largest and
 * fully opaque. Any other position gets one fallback value. The calc* methods blend linearly
 * between a slot and its neighbour by a fractional offset, for the frames of an animation.
 */
package sony.sdna.caracal;

/**
 * Animationのためのパラメーターを計算するクラス
 * <p>
 * Animationのためのパラメーターを計算するクラス
 */
public class ParamCaluclater {

	/** 親クラスの横幅 */
	int parentWidth;
	/** 親クラスの高さ */
	int parentHeight;

	/** 範囲外の位置のimageViewのサイズ率 */
	double sizeElse = 0.6;
	/** 位置0と6のimageViewのサイズ率 */
	double size06 = 0.7;
	/** 位置1と5のimageViewのサイズ率 */
	double size15 = 0.8;
	/** 位置2と4のimageViewのサイズ率 */
	double size24 = 0.9;
	/** 位置3のimageViewのサイズ率 */
	double size3 = 1.1;

	/**
	 * コンストラクタ
	 * @param pwidth 親クラスの横幅
	 * @param pheight 親クラスの縦幅
	 */
	ParamCaluclater(int pwidth, int pheight) {
		parentWidth = pwidth;
		parentHeight = pheight;		
	}

	/**
	 * imageViewのサイズを計算
	 * @param posX imageViewの位置
	 * @return 指定のイメージのサイズ
	 */
	public int getSize(int posX){
		// Base size is a third of the width, for example 720 / 3 = 240, so slot 3 gets 264, slot 0
		// gets 168 and positions off the arc get 144.
		int size = parentWidth/3;
		switch(posX){
			case 0 : size = (int)(size*size06); break;
			case 1 : size = (int)(size*size15); break;
			case 2 : size = (int)(size*size24); break;
			case 3 : size = (int)(size*size3); break;
			case 4 : size = (int)(size*size24); break;
			case 5 : size = (int)(size*size15); break;
			case 6 : size = (int)(size*size06); break;
			default : size = (int)(size*sizeElse); break; 
		}
		return size;
	}

	/**
	 * imageViewの透明度を計算
	 * @param posX imageViewの位置
	 * @return 指定のイメージの透明度
	 */
	public int getAlpha(int posX){
		int alpha = 255;
		switch(posX){
			// Results are truncated: slot 0 gives 127 (from 127.5), slot 1 gives 178, slot 2 gives
			// 229 and other positions give 76.
			case 0 : alpha = (int)(alpha*0.5); break;
			case 1 : alpha = (int)(alpha*0.7); break;
			case 2 : alpha = (int)(alpha*0.9); break;
			case 3 : break;
			case 4 : alpha = (int)(alpha*0.9); break;
			case 5 : alpha = (int)(alpha*0.7); break;
			case 6 : alpha = (int)(alpha*0.5); break;
			default : alpha = (int)(alpha*0.3); break; 
		}
		return alpha;
	}

	/**
	 * 画像の中央についての座標を配列に入れ、返す
	 * @return int[]型　0：Width, 1：Height
	 */
	public int[] getCenterPos(){
		// x is the horizontal middle; y lies half a slot-1 size above the parent's bottom minus
		// slot 1's top margin.
		int[] centerPos = { parentWidth / 2, parentHeight - getMarginTop(1) - getSize(1)/2};
		return centerPos;
	}

	/**
	 * imageViewのTopMarginを計算
	 * @param posX imageViewの位置
	 * @return 指定のMargin幅
	 */
	public int getMarginTop(int posX){
		// With the default rates this is (0.7+0.8+0.9)*0.7 + 1.1 = 2.78. Dividing the stacked
		// rates by it places slot 1 at about 0.176 of the height, slot 2 at about 0.377 and slot 3
		// at about 0.604, so the outer slots sit at the top and the middle sits lowest.
		double maxHeightrate = (size06 + size15 + size24)*0.7 + size3;
		int marginTop = 0;
		switch(posX){
			case 0 : marginTop = 0; break;
			case 1 : marginTop = (int)(size06*0.7 / maxHeightrate * parentHeight); break;
			case 2 : marginTop = (int)((size06 + size15)*0.7 / maxHeightrate * parentHeight); break;
			case 3 : marginTop = (int)((size06 + size15 + size24)*0.7 / maxHeightrate * parentHeight); break;
			case 4 : marginTop = (int)((size06 + size15)*0.7 / maxHeightrate * parentHeight); break;
			case 5 : marginTop = (int)(size06*0.7 / maxHeightrate * parentHeight); break;
			case 6 : marginTop = 0; break;
			// Positions off the arc are placed a third of the height above the parent's top edge.
			default : marginTop = parentHeight/-3; break; 
		}
		return marginTop;
	}

	/**
	 * imageViewのleftMarginを計算
	 * @param posX imageViewの位置
	 * @return 指定のMargin幅
	 */
	public int getMarginLeft(int posX){
		double marginLeft = 0;
		switch(posX){
			// Integer division happens before the multiply by the rate. Subtracting (W/6)*rate,
			// which is half the slot's size, centres the box. For W = 720, slot 3 gives 360 - 132
			// = 228, so its 264-wide box is centred on 360.
			case 0 : marginLeft = parentWidth * 7/24 - (parentWidth/6)*size06; break;
			// Slots 1 and 5 are pinned 5 px from the left and right edges. Slot 5 subtracts its
			// full size, (W/3)*size15, so its right edge lands at W - 5.
			case 1 : marginLeft = 5; break;
			case 2 : marginLeft = parentWidth/4 - (parentWidth/6)*size24; break;
			case 3 : marginLeft = parentWidth/2 - (parentWidth/6)*size3; break;
			case 4 : marginLeft = parentWidth/4*3 - (parentWidth/6)*size24; break;
			case 5 : marginLeft = parentWidth - 5 - (parentWidth/3)*size15; break;
			case 6 : marginLeft = parentWidth * 17/24 - (parentWidth/6)*size06; break;
			default : marginLeft = parentWidth/2 - (parentWidth/6)*sizeElse; break;
		}
		return (int)marginLeft;
	}

	//-----------------------------------------------------------------------------------------------
	//下記はアニメーション時だけ使用するもの

	/**
	 * サイズ計算
	 * @param posX　通し番号の座標
	 * @param offset 通し番号の移動値
	 * @return 指定のサイズ
	 */
	public int calcSize(int posX, double offset){
	    int newSize;
	    // A positive offset blends toward posX+1 and any other offset blends toward posX-1 by
	    // |offset|. For example, calcSize(3, 0.5) with W = 720 gives 264 + (216 - 264) * 0.5 =
	    // 240. An offset of 0 returns getSize(posX) exactly.
	    if(offset > 0){
	        newSize = (int)(getSize(posX)+(getSize(posX+1)-getSize(posX))*offset);
	    }else{
	        newSize = (int)(getSize(posX)+(getSize(posX-1)-getSize(posX))*offset*-1);
	    }
	    return newSize;
	}

	/**
	 * MarginLeft計算
	 * @param posX　通し番号の座標
	 * @param offset 通し番号の移動値
	 * @return 指定のMarginLeft
	 */
	public int calcMarginLeft(int posX, double offset){
	    int newMarginLeft;
	    // Same blending as calcSize; neighbours off the arc use the default margin.
	    if( offset > 0 ){
	        newMarginLeft = (int)(getMarginLeft(posX)+(getMarginLeft(posX+1)-getMarginLeft(posX))*offset);
	    }else{
	        newMarginLeft = (int)(getMarginLeft(posX)+(getMarginLeft(posX-1)-getMarginLeft(posX))*offset*-1);
	    }
	    return newMarginLeft;
	}

	/**
	 * MarginTop計算
	 * @param posX　通し番号の座標
	 * @param offset 通し番号の移動値
	 * @return 指定のMarginTop
	 */
	public int calcMarginTop(int posX, double offset){
	    int newMarginTop;
	    // Same blending; a neighbour beyond 0–6 blends toward the off-screen top margin of -H/3.
	    if( offset > 0 ){
	        newMarginTop = (int)(getMarginTop(posX)+(getMarginTop(posX+1)-getMarginTop(posX))*offset);
	    }else{
	        newMarginTop = (int)(getMarginTop(posX)+(getMarginTop(posX-1)-getMarginTop(posX))*offset*-1);
	    }
	    return newMarginTop;
	}

	/**
	 * 透過率計算
	 * @param posX　通し番号の座標
	 * @param offset 通し番号の移動値
	 * @return 指定の透過率
	 */
	public int calcAlpha(int posX, double offset){
	    int newAlpha;
	    // Same blending as calcSize, applied to alpha.
	    if( offset > 0 ){
	        newAlpha = (int)(getAlpha(posX)+(getAlpha(posX+1)-getAlpha(posX))*offset);
	    }else{
	        newAlpha = (int)(getAlpha(posX)+(getAlpha(posX-1)-getAlpha(posX))*offset*-1);
	    }
	    return newAlpha;
	}
}
