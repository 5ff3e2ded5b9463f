/*
 * page writes lang.clme with the given definitions followed by a frame whose text is the printed
 * value of a form. It opens that page, reads the root's text, and goes back. The remaining tests
 * evaluate directly in the current page's scope through Harness.eval. Together they cover special
 * forms, conditions and their types, functions and symbols, equal, macro expansion scope and the
 * line number in a parse error.
 */
package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import unnamed.LispException;

/** J4-J6: special forms, conditions, functions and symbols, run by a page; and the rules they rest on. */
class LangFormsTest {
    /** Opens a page of the author's that defines with its first lines and shows the value of the last one. */
    /** What a page of the author's shows: its definitions, then a text of the value. */
    static String page(String defs, String value) throws Exception {
        // Harness.start creates the deployment folder that put writes into.
        Harness.start();
        // (concatenate "" value) turns the value's printed form into the frame's text string.
        Harness.put("lang.clme", defs + "\n(show-frame (:text (:text (concatenate \"\" " + value + "))))");
        Harness.eval("(open \"/lang.clme\")");
        try {
            return (String) Harness.eval("(attribute (root) :text)");
        } finally {
            // Goes back even when reading fails, so a broken page does not stay open for the next
            // test.
            Harness.eval("(back)");
        }
    }

    /** J4 */
    @Test
    void specialForms() throws Exception {
        // The second defvar leaves n at 0, and twice increments it twice, so n is 2. Inner let
        // binds in parallel, so b sees the outer a (1); let* sees the new a (2). acc is (2 1 0 2
        // 1) because dolist pushes 1 and 2, then dotimes pushes 0, 1 and 2.
        assertEquals("(9 2 (7 8 3) (:b 3 1 2) (2 1 0 2 1) 2 4 8 (1 nil 2 2 b 1 2 2 3) (1 2) (a 2 2 1) (1 2) (3 2 1))", page(
                "(defun sq (x) (* x x))\n(defmacro twice (f) `(progn ,f ,f))\n(defvar n 0)\n(defvar n 5)\n"
                + "(twice (setf n (+ n 1)))\n(defvar cell (list 1 2 3))\n(defun set-head (l v) (setf (car l) v))\n"
                + "(defsetf head set-head)\n(defsetf second-of (l) (v) `(setf (elt ,l 1) ,v))\n"
                + "(setf (head cell) 7 (second-of cell) 8 (symbol-value 'sv) 4 (symbol-function 'dbl) (lambda (x) (* 2 x)))",
                "(let ((p (list 1)) (acc nil) (i 0))"
                + " (setf (cdr p) (list 2) (getf p :b) 3)"
                + " (dolist (x '(1 2)) (push x acc)) (dotimes (k 3) (push k acc)) (while (< i 2) (setf i (+ i 1)))"
                + " (list (sq 3) n cell p acc i sv (dbl 4)"
                + "  (list (when t 1) (unless t 1) (if nil 1 2) (cond (nil 1) ((+ 1 1))) (case 3 ((1 2) 'a) (otherwise 'b))"
                + "   (prog1 1 2) (progn 1 2) (and 1 2) (or nil 3))"
                + "  (list (let ((a 1)) (let ((a 2) (b a)) b)) (let ((a 1)) (let* ((a 2) (b a)) b)))"
                + "  `(a ,i ,@(list i 1)) (funcall (lambda (a &optional (b 2)) (list a b)) 1)"
                + "  (do* ((j 0 (+ j 1)) (s nil (cons j s))) ((= j 3) s))))"));
    }

    /** J5 */
    @Test
    void conditions() throws Exception {
        // (error 'type-error "bad " 1) joins its arguments into the message "bad 1". :no-error
        // receives the body's value 3 and returns 30. A caught condition signalled again keeps its
        // message "orig".
        assertEquals("(\"boom\" \"bad 1\" either 30 404 \"HTTP error 404: nf\" nil 7 \"orig\")", page("",
                "(list (handler-case (error \"boom\") (error (c) (condition-message c)))"
                + " (handler-case (error 'type-error \"bad \" 1) (type-error (c) (condition-message c)))"
                + " (handler-case (error 'io-error \"x\") ((or type-error io-error) () 'either))"
                + " (handler-case (+ 1 2) (error () 'err) (:no-error (v) (* v 10)))"
                + " (handler-case (error 'http-error 'error-code 404 \"nf\") (http-error (c) (http-error-code c)))"
                + " (handler-case (error 'http-error 'error-code 404 \"nf\") (error (c) (condition-message c)))"
                + " (ignore-errors (error \"x\") 5) (ignore-errors 7)"
                + " (handler-case (error (handler-case (error \"orig\") (error (c) c))) (error (c) (condition-message c))))"));
    }

    /** J6 */
    @Test
    void functionsAndSymbols() throws Exception {
        // time is in whole seconds, so the current epoch second is taken for the comparison below.
        long now = System.currentTimeMillis() / 1000;
        // split(" ", 2) separates the first printed element, the time, from the rest of the list.
        String[] r = page("(defvar v 1)\n(defun f () 1)\n(fmakunbound 'f)",
                "(list (time) (not nil) (not 1) (eval '(+ 1 2)) (boundp 'v) (boundp 'never-bound) (find-symbol \"v\")"
                + " (symbol-value 'v) (funcall (symbol-function '+) 1 2) (handler-case (f) (undefined-function () 'gone))"
                + " (eq (gensym) (gensym)) (make-symbol \"ms\") (funcall '- 5 2) (apply '+ 1 '(2 3)) (eq 'a 'a)"
                + " (equal '(1 \"x\") (list 1 \"x\")) (print 'p) (decode-universal-time 1700000000 \"GMT\")"
                + " (encode-universal-time 20 13 22 14 11 2023 \"GMT\") (parse-integer \" 42 \") (parse-integer \"ff\" :radix 16)"
                + " (atom 1) (atom '(1)) (numberp 1) (numberp \"1\"))").split(" ", 2);
        // substring(1) drops the list's opening parenthesis; a drift of up to 4 seconds is
        // accepted.
        assertTrue(Math.abs(Long.parseLong(r[0].substring(1)) - now) < 5, r[0]);
        // encode-universal-time with the fields that decode-universal-time returned gives back
        // 1700000000.
        assertEquals("t nil 3 t nil v 1 3 gone nil ms 3 6 t t p (20 13 22 14 11 2023 1 nil \"GMT\") 1700000000 42 255 t nil t nil)", r[1]);
    }

    /** equal, and member's default test, tell a list from a longer one that starts the same. */
    @Test
    void listsOfDifferentLengthDiffer() throws Exception {
        // member returns the tail that starts at the match, so it is ((1 2)), not nil for the
        // shorter (1).
        assertEquals("(nil nil t ((1 2)))", Harness.eval("(concatenate \"\" (list (equal '(1 2) '(1 2 3))"
                + " (equal '(1 2 3) '(1 2)) (equal '(1 2) (list 1 2)) (member '(1 2) '((1) (1 2)))))"));
    }

    /** Unbound variables and undefined functions raise their own types, bad arguments type-error; first matching clause wins. */
    @Test
    void faultsRaiseTheirConditionTypes() throws Exception {
        // The last handler-case yields 2 because clauses are tried in order and error matches
        // before type-error is reached.
        assertEquals("(uv uf te te te 2)", Harness.eval("(concatenate \"\" (list"
                + " (handler-case no-such-var (undefined-function () 'uf) (unbound-variable () 'uv))"
                + " (handler-case (no-such-fn) (unbound-variable () 'uv) (undefined-function () 'uf))"
                + " (handler-case (car \"s\") (type-error () 'te)) (handler-case (+ 'a 1) (type-error () 'te))"
                + " (handler-case (substring 5 1) (type-error () 'te))"
                + " (handler-case (car \"s\") (io-error () 1) (error () 2) (type-error () 3))))"));
        // With no matching clause, the condition leaves eval as a LispException that keeps the
        // original message.
        LispException e = assertThrows(LispException.class, () -> Harness.eval("(handler-case no-such-var (type-error () 1))"));
        assertEquals("Unbound variable: no-such-var", e.getMessage());
    }

    @Test
    void macroExpandsInCallersScope() throws Exception {
        // Expansions use the caller's let binding of x: setx sets it to 5, and addx reads 10 to
        // give 11.
        assertEquals("(5 11)", Harness.eval("(defmacro setx (v) `(setf x ,v)) (defmacro addx (v) `(+ x ,v))"
                + " (concatenate \"\" (list (let ((x 1)) (setx 5) x) (let ((x 10)) (addx 1))))"));
    }

    @Test
    void parseErrorReportsItsLine() throws Exception {
        Harness.start();
        // The reader fails on #'car on the third line, and the message must name that line.
        Harness.put("broken.clme", "(defvar a 1)\n(defvar b 2)\n(list #'car)\n");
        LispException e = assertThrows(LispException.class, () -> Harness.eval("(open \"/broken.clme\")"));
        assertTrue(e.getMessage().contains("at line 3"), e.getMessage());
    }
}
