/*
 * An empty class with no fields or methods.
 */
package com.calnorel.gusher;

class Placeholder {
}
