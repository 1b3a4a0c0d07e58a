/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.solmefen.watchware.utils;

class Enforcer {
}
