/*
 * Holds a base size plus optional overrides and answers getDimension(key) with the override chosen
 * by keys 0–9, or with the base size. The setters return the builder so calls chain. -1 marks a
 * field as unset, so a value explicitly set to -1 also falls back to the base size.
 */
package GeneralFunction;

public class DimensionBuilder {	
	/**
	 * Fallback for unset fields and for any key outside 0–9, including negative keys.
	 */
	private int baseSize = -1; 	
	private int width_ratio = -1;
	private int height_ratio = -1;	
	private int text_size = -1;
	private int padding_top = -1;
	private int icon_size = -1;
	private int padding_bottom = -1;
	private int bottom_margin = -1;
	private int left_margin = -1;
	private int padding_left = -1;
	private int padding_right = -1;
	private int padding_left2 = -1;
	private int padding_right2 = -1;
	private int padding_top2 = -1;
	private int padding_bottom2 = -1;
	private int elevation = -1;
	private int alpha = -1;
	private int right_margin = -1;
	private int radius = -1;
	private int top_margin = -1;
	private int max_height = -1;
	private int max_width = -1;
	
	/**
	 * 建构值域
	 * @param size   
	 */
	public DimensionBuilder(int size){ 
		baseSize = size; 
	}
	 
	/**
	 * Returns the value stored for the given key, or the base size when it is unset or the key is unknown.
	 * @param key  value selector (0-9)
	 * @return
	 */
	public int getDimension(int key){
		// Keys map as follows: 0 height ratio, 1 top margin, 2 width ratio, 3 right margin, 4
		// bottom margin, 5 max width, 6 max height, 7 left margin, 8 icon size, 9 text size. For
		// example, new DimensionBuilder(15).setIconSize(13) gives 13 for key 8, and 15 for key 0
		// or key 12.
		int value;
		switch (key) {
			case 0:
				value = height_ratio;
				break;
			case 1:
				value = top_margin;
				break;
			case 2:
				value = width_ratio;
				break;
			case 3:
				value = right_margin;
				break;
			case 4:
				value = bottom_margin;
				break;
			case 5:
				value = max_width;
				break;
			case 6:
				value = max_height;
				break;
			case 7:
				value = left_margin;
				break;
			case 8:
				value = icon_size;
				break;
			case 9:
				value = text_size;
				break;
			default:
				value = baseSize;
				break;
		}
		if(value == -1) return baseSize;
		else return value;
	}	
	 
	/**
	 * Each setter only stores its value; nothing is checked until getDimension reads it.
	 */
	public DimensionBuilder setWidthRatio(int width_ratio){
		this.width_ratio = width_ratio;
		return this;
    }
	public DimensionBuilder setHeightRatio(int height_ratio){
		this.height_ratio = height_ratio;
		return this;
    }	
	public DimensionBuilder setTopMargin(int top_margin){
		this.top_margin = top_margin;
		return this;
    }
	public DimensionBuilder setTextSize(int text_size){
		this.text_size = text_size;
		return this;
    }
	public DimensionBuilder setIconSize(int icon_size){
		this.icon_size = icon_size;
		return this;
    }
	public DimensionBuilder setBottomMargin(int bottom_margin){
		this.bottom_margin = bottom_margin;
		return this;
    }
	public DimensionBuilder setLeftMargin(int left_margin){
		this.left_margin = left_margin;
		return this;
    }
	public DimensionBuilder setRightMargin(int right_margin){
		this.right_margin = right_margin;
		return this;
    }		
	public DimensionBuilder setMaxHeight(int max_height){
		this.max_height = max_height;
		return this;
    }
	public DimensionBuilder setMaxWidth(int max_width){
		this.max_width = max_width;
		return this;
    }
}
