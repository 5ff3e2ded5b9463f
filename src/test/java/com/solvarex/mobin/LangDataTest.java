/*
 * Three tests each put one Lisp form on a page of the author's and compare its printed value with
 * an expected string. They cover list functions with their setf places, integer and 16.16
 * fixed-point arithmetic, and string functions.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J7-J9: list, number and string functions, run by a page of the author's. */
class LangDataTest {
    /** Opens a page that shows the printed value of the given form. */
    private static String page(String value) throws Exception {
        // No definitions are needed, so the page body is only the value to show.
        return LangFormsTest.page("", value);
    }

    /** J7: every offset of ListFunctions, the setf places and sort with a key. */
    @Test
    void lists() throws Exception {
        // Worked cases: (remove 2 '(1 2 3 2 2) :start 2 :count 1) skips the 2 at index 1 and drops
        // only the one at index 3, giving (1 2 3 2). (mapcar '+ '(1 2 3) '(10 20)) stops at the
        // shorter list, giving (11 22). (reverse r) leaves r as (1 2 3). Setting a new getf key
        // puts it in front, giving pg (:b 3 :a 2).
        assertEquals("((1 2) 1 1 (2) (3) c (3) (2 3) 3 (3) (1 2 3 4) (1 2 3) (1 4 9) (11 22) (1 2) 2 d (:a 1 :c 3)"
                + " ((2) (3)) (1 2 3 2) (1 3) 1 (2 b) (3 2 1) (1 2 3) (3 2 1) (0 1) (1 2) (9 2) t nil"
                + " ((1 a) (2 b) (3 c)) (3 2 1) (1 0) (5 7) (x y 0) (:b 3 :a 2))", page(
                "(let ((a (list 1 2)) (b (list 3)) (pl (list :a 1 :b 2 :c 3)) (c (list 1 2)) (s nil)"
                + " (pc (list 1 2)) (pe (list 'x 'y 'z)) (pg (list :a 1)))"
                + " (remf pl :b) (push 0 s) (mapc (lambda (x) (push x s)) '(1))"
                + " (setf (car pc) 5 (cdr pc) (list 7) (elt pe 2) 0 (getf pg :a) 2 (getf pg :b) 3)"
                + " (list (list 1 2) (car '(1 2)) (first '(1 2)) (cdr '(1 2)) (rest '(2 3)) (elt '(a b c) 2)"
                + "  (last '(1 2 3)) (last '(1 2 3) 2) (length '(1 2 3)) (nthcdr 2 '(1 2 3)) (append a b '(4)) (nconc a b)"
                + "  (mapcar (lambda (x) (* x x)) '(1 2 3)) (mapcar '+ '(1 2 3) '(10 20)) (mapc 'list '(1 2))"
                + "  (getf '(:a 1 :b 2) :b) (getf '(:a 1) :c 'd) pl (member 2 '((1) (2) (3)) :key 'car)"
                + "  (remove 2 '(1 2 3 2 2) :start 2 :count 1) (remove 2 '(1 2 3 2)) (position 2 '(1 2 1 2) :start 1)"
                + "  (find 2 '((1 a) (2 b)) :key 'car) (reverse '(1 2 3)) (let ((r (list 1 2 3))) (reverse r) r)"
                + "  (nreverse (list 1 2 3)) (cons 0 '(1)) c (let ((d (copy-list c))) (setf (car d) 9) d)"
                + "  (listp nil) (listp 1) (sort (list '(3 c) '(1 a) '(2 b)) '< :key 'car)"
                + "  (sort (list 1 3 2) (lambda (x y) (> x y))) s pc pe pg))"));
    }

    /** J8: arithmetic, comparisons with their aliases, and 16.16 fixed point. */
    @Test
    void numbers() throws Exception {
        // Integer division truncates toward zero: (/ 20 3) is 6, (/ -7 2) is -3 and (/ 2) is 0.
        // mod takes the divisor's sign: (mod -7 3) is 2 and (mod 7 -3) is -2. In 16.16 fixed
        // point, fmul 98304 131072 is 1.5 times 2.0, or 196608 (3.0), and fdiv 65536 131072 is
        // 0.5, or 32768.
        assertEquals("(6 5 -5 6 0 -3 24 2 -2 t nil t t t nil t t nil t t t nil 3 3 1 3 196608 -196608 32768 196608 zero)", page(
                "(list (+ 1 2 3) (- 10 3 2) (- 5) (/ 20 3) (/ 2) (/ -7 2) (* 2 3 4) (mod -7 3) (mod 7 -3)"
                + " (< 1 2 3) (< 1 3 2) (<= 1 1 2) (> 3 2 1) (>= 3 3 1) (= 2 2 3) (= 2 2) (/= 1 2 3) (/= 1 2 1)"
                + " (!= 1 2) (lt 1 2) (lte 2 2) (gte 1 2) (fadd 1 2) (fsub 5 2) (min 3 1 2) (max 3 1 2)"
                + " (fmul 98304 131072) (fmul -98304 131072) (fdiv 65536 131072) (fdiv 196608 65536)"
                + " (handler-case (/ 1 0) (error () 'zero)))"));
    }

    /** J9 */
    @Test
    void strings() throws Exception {
        // string< returns the index where the strings first differ, or nil. It is case-sensitive,
        // so "ABC" is less than "abd" at index 0, while string-lessp ignores case and stops at
        // index 2. In the purge-html output, &nbsp; becomes a space and the unknown &bogus;
        // becomes "?". string-replace with :count 2 :from-end t replaces only the last two
        // matches, giving "a-b-b".
        assertEquals("(\"el\" \"llo\" \"b-b-b\" \"a-b-b\" 2 3 nil \"a1b(1 2)\" \"aBCde\" \"abc\" t nil t 2 nil 0 2 t nil"
                + " \"Hello & world!A<>\\\"' x?\" \"a-2-a\" \"y x\")", page(
                "(list (substring \"hello\" 1 3) (substring \"hello\" 2) (string-replace \"a\" \"b\" \"a-a-a\")"
                + " (string-replace \"a\" \"b\" \"a-a-a\" :count 2 :from-end t) (index-of \"l\" \"hello\")"
                + " (index-of \"l\" \"hello\" 3) (index-of \"z\" \"hello\") (concatenate \"a\" 1 \"b\" '(1 2))"
                + " (string-upcase \"abcde\" :start 1 :end 3) (string-downcase \"ABC\") (string-equal \"abc\" \"ABC\")"
                + " (string= \"abc\" \"ABC\") (string= \"xabc\" \"abc\" :start1 1) (string< \"abc\" \"abd\")"
                + " (string< \"abd\" \"abc\") (string< \"ABC\" \"abd\") (string-lessp \"ABC\" \"abd\") (stringp \"a\") (stringp 1)"
                + " (purge-html \"<p>Hello &amp; <b>world</b>&#33;&#x41;&lt;&gt;&quot;&apos;&nbsp;x&bogus;</p>\")"
                + " (string-format \"{0}-{1}-{0}\" \"a\" 2) (string-format \"{1} {0}\" \"x\" \"y\"))"));
    }
}
