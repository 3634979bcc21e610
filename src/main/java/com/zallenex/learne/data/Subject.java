/*
 * Subject pairs a category name with a subcategory name.
 */
package com.zallenex.learne.data;

public class Subject {
	public String largeName;
	public String smallName;
}
