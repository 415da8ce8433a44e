package com.telvilix.content;

/**
 * Marks the tables whose rows can be put into groups. Each of them has a "tags" TEXT column
 * holding a JSON array of tag ids, '[]' by default.
 */
public interface Taggable
{
}
