// Stand-in for the XQuery engine (oracle.xml.xquery), written from the project's callers.

package oracle.xml.xquery.compiler.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import oracle.xml.xquery.OXQEntity;
import oracle.xml.xquery.OXQEntityKind;
import oracle.xml.xquery.OXQEntityResolver;
import oracle.xml.xquery.OXQEntityResolverRequestOptions;
import oracle.xml.xquery.compiler.CompilerTools;
import oracle.xml.xquery.compiler.ConstantExpression;
import oracle.xml.xquery.compiler.Expression;
import oracle.xml.xquery.compiler.FirstOrderExpression;
import oracle.xml.xquery.compiler.ForLetVariable;
import oracle.xml.xquery.compiler.GroupByExpression;
import oracle.xml.xquery.compiler.GroupVariable;
import oracle.xml.xquery.compiler.MapExpression;
import oracle.xml.xquery.compiler.Variable;
import oracle.xml.xquery.exceptions.XQueryException;
import oracle.xml.xquery.exceptions.XQuerySourceLocation;
import oracle.xml.xquery.exceptions.XQueryStaticException;
import oracle.xml.xquery.operators.ExternalImplementationDetails;
import oracle.xml.xquery.operators.ModuleContext;
import oracle.xml.xquery.operators.Operator;
import oracle.xml.xquery.operators.Routine;
import oracle.xml.xquery.operators.Signature;
import oracle.xml.xquery.operators.UserLibraryModule;
import oracle.xml.xquery.operators.UserProlog;
import oracle.xml.xquery.resolvers.XQueryEntityLocator;
import oracle.xml.xquery.runtime.util.TokenBuffer;
import oracle.xml.xquery.tokens.BasicTokenFactory;
import oracle.xml.xquery.tokens.QNameToken;
import oracle.xml.xquery.tokens.Token;
import oracle.xml.xquery.types.XQueryType;
import oracle.xml.xquery.types.XQueryTypeDocumentNode;
import oracle.xml.xquery.util.FileUtils;
import oracle.xml.xquery.xdbc.XQueryPragmaListener;
import oracle.xml.xquery.xdbcimpl.XDBCConnection;
import oracle.xml.xquery.xqjimpl.OXQCAnnotations;
import oracle.xml.xquery.xqjimpl.OXQCOptions;

/**
 * Compiles the one subset of XQuery the engine knows:
 * <pre>
 *   Module      ::= ("module namespace" NCName "=" URI ";")? Prolog Body?
 *   Prolog      ::= (Import | NamespaceDecl | FunctionDecl)*
 *   Import      ::= "import module" ("namespace" NCName "=")? URI ("at" URI)? ";"
 *   FunctionDecl::= "declare" Annotation* "function" QName "(" Params? ")" ("as" SeqType)? "external" ";"
 *   Annotation  ::= "%" QName ("(" Literal ("," Literal)* ")")?
 *   Body        ::= "for" "$" NCName "in" Call ("group by" "$" NCName ":=" Arg)? "return" Call
 *   Call        ::= QName "(" (Arg ("," Arg)*)? ")"          Arg ::= Literal | "$" NCName | Call | "()"
 * </pre>
 * Anything else is a static error naming the construct. Imported modules are resolved through the
 * connection's entity resolver and compiled the same way; each external function becomes a Routine
 * that the pragma listener configures. The body becomes a MapExpression (or GroupByExpression).
 */
public final class QueryParser {
  private static final String XS = "http://www.w3.org/2001/XMLSchema";
  private static final String ERR = "http://www.w3.org/2005/xqt-errors";
  private static final String[][] PREDECLARED = {
    {"xs", XS}, {"local", "http://www.w3.org/2005/xquery-local-functions"},
    {"output", "http://www.w3.org/2010/xslt-xquery-serialization"},
    {"java", "http://xmlns.oracle.com/xdk/xquery/java"}};
  /** What a keyword met where the subset has no place for it starts. */
  private static final String[][] CONSTRUCTS = {
    {"where", "where clause"}, {"let", "let clause"}, {"order", "order by clause"}, {"stable", "order by clause"},
    {"for", "for clause"}, {"count", "count clause"}, {"group", "group by clause"}, {"window", "window clause"},
    {"some", "quantified expression"}, {"every", "quantified expression"}, {"if", "conditional expression"},
    {"switch", "switch expression"}, {"typeswitch", "typeswitch expression"}, {"try", "try/catch expression"},
    {"declare", "declaration"}, {"import", "import"}, {"module", "module declaration"}, {"xquery", "version declaration"},
    {"validate", "validate expression"}, {"ordered", "ordered expression"}, {"unordered", "unordered expression"},
    {"element", "element constructor"}, {"attribute", "attribute constructor"}, {"document", "document constructor"},
    {"text", "text constructor"}, {"copy", "copy expression"}, {"insert", "insert expression"},
    {"delete", "delete expression"}, {"replace", "replace expression"}, {"rename", "rename expression"}};

  /** What a symbol met where the subset has no place for it starts. */
  private static final String[][] SYMBOLS = {
    {"$", "variable reference"}, {"\"", "string literal"}, {"'", "string literal"}, {"(#", "pragma"},
    {"(", "parenthesized expression"}, {"<", "direct constructor"}, {"/", "path expression"}, {"||", "string concatenation"},
    {"{", "enclosed expression"}, {"[", "predicate"}, {"!", "simple map operator"}, {"=", "comparison"}};

  private final XDBCConnection connection;
  private final ModuleContext context;
  private final XQueryPragmaListener listener;
  private final String text;
  private final String uri;
  private final Map<String, UserLibraryModule> loaded;
  private final Map<String, String> namespaces = new HashMap<>();
  private final UserProlog prolog;
  private String moduleNamespace;
  private int pos;

  public QueryParser(XDBCConnection connection, ModuleContext context, XQueryPragmaListener listener, String text, String uri) {
    this(connection, context, listener, text, uri, new HashMap<String, UserLibraryModule>());
  }

  private QueryParser(XDBCConnection connection, ModuleContext context, XQueryPragmaListener listener, String text, String uri,
                      Map<String, UserLibraryModule> loaded) {
    this.connection = connection;
    this.context = context;
    this.listener = listener;
    this.text = text;
    this.uri = uri;
    this.loaded = loaded;
    this.prolog = new UserProlog(context);
    for (String[] ns : PREDECLARED) {
      namespaces.put(ns[0], ns[1]);
    }
    if (context.getSettings() != null) {
      namespaces.putAll(context.getSettings().getNamespaces());
    }
  }

  public UserProlog getProlog() {
    return prolog;
  }

  /** Compiles a main module; returns the plan of its body. */
  public Expression parseMainModule() throws XQueryException {
    skip();
    if (isWord("module")) {
      throw unsupported("library module as a query");
    }
    parseProlog();
    if (pos == text.length()) {
      throw error("XPST0003", "the query has no body");
    }
    Expression body = parseBody();
    if (pos != text.length()) {
      throw unsupported(describeHere());
    }
    return body;
  }

  /** Compiles a library module, which must declare the namespace ns. */
  public UserLibraryModule parseLibraryModule(String ns) throws XQueryException {
    skip();
    if (!word("module")) {
      throw error("XQST0059", "not a library module: " + uri);
    }
    expectWord("namespace");
    String prefix = ncName();
    expect("=");
    moduleNamespace = uriLiteral();
    expect(";");
    if (!moduleNamespace.equals(ns)) {
      throw error("XQST0059", "module " + uri + " has namespace " + moduleNamespace + ", not " + ns);
    }
    namespaces.put(prefix, moduleNamespace);
    parseProlog();
    if (pos != text.length()) {
      throw unsupported(isWord("for") ? "query body in a library module" : describeHere());
    }
    return new UserLibraryModule(prolog);
  }

  // ---------------------------------------------------------------- prolog

  private void parseProlog() throws XQueryException {
    while (true) {
      int start = pos;
      if (word("import")) {
        if (!isWord("module")) {
          throw unsupported(isWord("schema") ? "schema import" : "import");
        }
        parseImport(start);
      } else if (word("declare")) {
        if (word("namespace")) {
          String prefix = ncName();
          expect("=");
          namespaces.put(prefix, uriLiteral());
          expect(";");
        } else if (isWord("function") || peek() == '%') {
          parseFunctionDecl(start);
        } else {
          throw unsupported(isName() ? "declare " + name() : "declaration");
        }
      } else {
        return;
      }
    }
  }

  private void parseImport(int start) throws XQueryException {
    expectWord("module");
    String prefix = null;
    if (word("namespace")) {
      prefix = ncName();
      expect("=");
    }
    String ns = uriLiteral();
    String at = word("at") ? uriLiteral() : null;
    if (peek() == ',') {
      throw unsupported("several module locations");
    }
    expect(";");
    if (prefix != null) {
      namespaces.put(prefix, ns);
    }
    UserLibraryModule module = loaded.get(ns);
    if (module == null) {
      module = loadModule(ns, at, start);
      loaded.put(ns, module);
    }
    prolog.addDependentModule(module);
    context.getOperatorManager().importModule(module);
  }

  /**
   * Resolves the module through the connection's entity resolver (its location, if any, resolved
   * against the base URI), else opens the location itself; then compiles it.
   */
  private UserLibraryModule loadModule(String ns, String at, int start) throws XQueryException {
    OXQEntity entity = null;
    String systemId = at;
    try {
      if (at != null) {
        String base = context.getSettings() != null && context.getSettings().getBaseURI() != null
          ? context.getSettings().getBaseURI() : uri;
        systemId = base == null ? at : URI.create(base).resolve(at).toString();
      }
      OXQEntityResolver resolver = connection.getEntityResolver();
      if (resolver != null) {
        entity = resolver.resolveEntity(OXQEntityKind.MODULE, new XQueryEntityLocator(ns, systemId),
                                        new OXQEntityResolverRequestOptions());
      }
      if (entity == null && systemId != null) {
        InputStream in = URI.create(systemId).toURL().openStream();
        entity = new OXQEntity(in);
        entity.enlistCloseable(in);
      }
    } catch (javax.xml.xquery.XQException | IOException | IllegalArgumentException e) {
      if (e instanceof XQueryException) {
        throw (XQueryException) e;
      }
      throw withCause(errorAt("XQST0059", "cannot load module " + ns + ": " + e.getMessage(), start), e);
    }
    if (entity == null) {
      throw errorAt("XQST0059", "module not found: " + ns, start);
    }
    if (entity.getData() instanceof StreamSource && ((StreamSource) entity.getData()).getSystemId() != null) {
      systemId = ((StreamSource) entity.getData()).getSystemId();
    }
    String moduleText = readText(entity);
    ModuleContext mc = new ModuleContext(context.getParent(), context.getSettings());
    return new QueryParser(connection, mc, listener, moduleText, systemId == null ? ns : systemId, loaded)
      .parseLibraryModule(ns);
  }

  private void parseFunctionDecl(int start) throws XQueryException {
    XQuerySourceLocation loc = location(start);
    OXQCAnnotations annotations = new OXQCAnnotations(context);
    while (peek() == '%') {
      XQuerySourceLocation aloc = location(pos);
      pos++;
      QNameToken name = qName(null);
      TokenBuffer values = new TokenBuffer();
      if (peek() == '(') {
        pos++;
        skip();
        do {
          values.add(literal());
        } while (accept(","));
        expect(")");
      }
      annotations.add(new QName(name.getURI(), name.getName(), prefixOf(name)), values, aloc);
    }
    expectWord("function");
    QNameToken name = qName(null);
    if (name.getURI().isEmpty()) {
      throw error("XQST0060", "the function " + name.getName() + " needs a prefix");
    }
    if (moduleNamespace != null && !moduleNamespace.equals(name.getURI())) {
      throw error("XQST0048", "the function " + name.canonicalString() + " is not in the module namespace");
    }
    expect("(");
    List<XQueryType> params = new ArrayList<>();
    if (!accept(")")) {
      do {
        expect("$");
        ncName();
        params.add(word("as") ? sequenceType() : XQueryType.ITEM_STAR);
      } while (accept(","));
      expect(")");
    }
    XQueryType ret = word("as") ? sequenceType() : XQueryType.ITEM_STAR;
    if (peek() == '{') {
      throw unsupported("function body");
    }
    expectWord("external");
    expect(";");

    Routine op = new Routine(name, new Signature(params, ret), null, new ExternalImplementationDetails());
    op.setContext(context);
    op.setSourceLocation(loc);
    listener.configureOperator(op, new OXQCOptions(), annotations);
    if (!context.getOperatorManager().addLocalOperator(op)) {
      throw error("XQST0034", "the function " + op + " is declared twice");
    }
    context.addExternalFunctionDecl(op);
  }

  private static String prefixOf(QNameToken name) {
    return name.getPrefix() == null ? "" : name.getPrefix();
  }

  /** A sequence type of the spellings the modules and queries use. */
  private XQueryType sequenceType() throws XQueryException {
    int start = pos;
    String n = name();
    XQueryType t;
    if (peek() == '(' && n.indexOf(':') < 0) {
      pos++;
      skip();
      t = kindTest(n, start);
    } else {
      QNameToken q = resolve(n, null, start);
      t = XS.equals(q.getURI()) ? XQueryType.atomic(q.getName()) : null;
      if (t == null) {
        throw unsupportedAt("sequence type " + n, start);
      }
    }
    if (t == XQueryType.EMPTY_SEQ) {
      return t;
    }
    char c = pos < text.length() ? text.charAt(pos) : 0;
    int occurrence = c == '?' ? 2 : c == '+' ? 3 : c == '*' ? 4 : 0;
    if (occurrence == 0) {
      return t;
    }
    pos++;
    skip();
    return XQueryType.of(t, occurrence);
  }

  /** The rest of a kind test after "kind(": element(), element(*, xs:untyped), document-node(...), ... */
  private XQueryType kindTest(String kind, int start) throws XQueryException {
    XQueryType t = null;
    if (kind.equals("document-node") && word("element")) {
      expect("(");
      if (kindTest("element", start) == XQueryType.UNTYPEDELEMENT) {
        t = XQueryType.of(XQueryTypeDocumentNode.of(XQueryType.UNTYPEDELEMENT), null);
      }
    } else if (kind.equals("element") && accept("*")) {
      t = XQueryType.ANYELEMENT;
      if (accept(",")) {
        QNameToken type = qName(null);
        t = XS.equals(type.getURI()) && type.getName().equals("untyped") ? XQueryType.UNTYPEDELEMENT : null;
      }
    } else if (peek() == ')') {
      String[] names = {"empty-sequence", "item", "node", "text", "element", "document-node"};
      XQueryType[] types = {XQueryType.EMPTY_SEQ, XQueryType.ITEM, XQueryType.NODE, XQueryType.TEXT,
                            XQueryType.ANYELEMENT, XQueryType.DOCUMENT};
      for (int i = 0; i < names.length; i++) {
        t = names[i].equals(kind) ? types[i] : t;
      }
    }
    if (t == null || !accept(")")) {
      throw unsupportedAt("sequence type " + text.substring(start, Math.min(text.length(), pos + 1)).trim(), start);
    }
    return t;
  }

  // ---------------------------------------------------------------- body

  private Expression parseBody() throws XQueryException {
    int start = pos;
    if (!word("for")) {
      throw unsupported(describeHere() + " as the query body");
    }
    expect("$");
    String varName = ncName();
    if (isWord("at")) {
      throw unsupported("positional variable");
    }
    if (isWord("as")) {
      throw unsupported("type declaration");
    }
    expectWord("in");
    Map<String, Variable> scope = new HashMap<>();
    ForLetVariable var = new ForLetVariable(context, parseCall(scope, " in the for clause"), '\0');
    var.setSourceLocation(location(start));
    if (peek() == ',') {
      throw unsupported("several for bindings");
    }
    scope.put(varName, var);
    Expression result;
    int groupStart = pos;
    if (word("group")) {
      expectWord("by");
      expect("$");
      String keyName = ncName();
      if (!accept(":=")) {
        throw unsupported("group by without :=");
      }
      Expression atomized = new FirstOrderExpression(context, CompilerTools.GROUPING_KEY, new Expression[] {parseArg(scope)});
      atomized.setSourceLocation(location(groupStart));
      ForLetVariable key = new ForLetVariable(context, atomized, '\u0001');
      key.setSourceLocation(location(groupStart));
      if (peek() == ',') {
        throw unsupported("several grouping keys");
      }
      GroupVariable group = new GroupVariable(context, var);
      group.setSourceLocation(location(groupStart));
      scope.put(varName, group);
      scope.put(keyName, key);
      Expression ret = parseReturn(scope);
      List<ForLetVariable> none = new ArrayList<>();
      List<ForLetVariable> keys = new ArrayList<>();
      keys.add(key);
      result = new GroupByExpression(context, var, keys, none, group, ret);
    } else {
      result = new MapExpression(context, var, null, parseReturn(scope));
    }
    result.setSourceLocation(location(start));
    return result;
  }

  private Expression parseReturn(Map<String, Variable> scope) throws XQueryException {
    if (!word("return")) {
      throw unsupported(describeHere());
    }
    return parseCall(scope, " in the return clause");
  }

  /** A call; where names the place for errors ("" for an argument). */
  private Expression parseCall(Map<String, Variable> scope, String where) throws XQueryException {
    int start = pos;
    if (!isName()) {
      throw unsupported(describeHere() + where);
    }
    String n = name();
    if (peek() != '(') {
      throw unsupportedAt(describeAt(start) + where, start);
    }
    pos++;
    skip();
    List<Expression> args = new ArrayList<>();
    if (!accept(")")) {
      do {
        args.add(parseArg(scope));
      } while (accept(","));
      if (!accept(")")) {
        throw unsupported(describeHere());
      }
    }
    QNameToken fname = resolve(n, null, start);
    Operator op = context.getOperatorManager().findOperator(fname, args.size(), connection.getModules());
    if (op == null) {
      throw errorAt("XPST0017", "unknown function " + n + "#" + args.size(), start);
    }
    if (op instanceof Routine && ((Routine) op).getImplementation().getBinding() == null) {
      throw errorAt("XPST0017", "no implementation of the external function " + n + "#" + args.size(), start);
    }
    Expression call = new FirstOrderExpression(context, op, args.toArray(new Expression[0]));
    call.setSourceLocation(location(start));
    return call;
  }

  private Expression parseArg(Map<String, Variable> scope) throws XQueryException {
    int start = pos;
    char c = peek();
    Expression arg;
    if (c == '"' || c == '\'' || Character.isDigit(c) || c == '.') {
      arg = new ConstantExpression(context, literal());
    } else if (c == '$') {
      pos++;
      String n = ncName();
      Variable v = scope.get(n);
      if (v == null) {
        throw errorAt("XPST0008", "undeclared variable $" + n, start);
      }
      arg = v.createRef(context);
    } else if (c == '(') {
      pos++;
      skip();
      if (!accept(")")) {
        throw unsupportedAt("parenthesized expression", start);
      }
      arg = CompilerTools.generateEmptySeqExpr(context);
    } else {
      return parseCall(scope, "");
    }
    arg.setSourceLocation(location(start));
    return arg;
  }

  // ---------------------------------------------------------------- names and literals

  private QNameToken qName(String defaultUri) throws XQueryException {
    int start = pos;
    return resolve(name(), defaultUri, start);
  }

  private QNameToken resolve(String lexical, String defaultUri, int at) throws XQueryException {
    int colon = lexical.indexOf(':');
    if (colon < 0) {
      return BasicTokenFactory.INSTANCE.createQName(lexical, defaultUri == null ? "" : defaultUri, "");
    }
    String prefix = lexical.substring(0, colon);
    String ns = namespaces.get(prefix);
    if (ns == null) {
      throw errorAt("XPST0081", "undeclared namespace prefix " + prefix, at);
    }
    return BasicTokenFactory.INSTANCE.createQName(lexical.substring(colon + 1), ns, prefix);
  }

  /** A name: NCName, or NCName ":" NCName. */
  private String name() throws XQueryException {
    String n = ncName0();
    if (pos + 1 < text.length() && text.charAt(pos) == ':' && isNameStart(text.charAt(pos + 1))) {
      pos++;
      n = n + ":" + ncName0();
    }
    skip();
    return n;
  }

  private String ncName() throws XQueryException {
    String n = ncName0();
    skip();
    return n;
  }

  private String ncName0() throws XQueryException {
    int start = pos;
    if (pos < text.length() && isNameStart(text.charAt(pos))) {
      pos++;
      while (pos < text.length() && (isNameStart(text.charAt(pos)) || Character.isDigit(text.charAt(pos))
                                     || text.charAt(pos) == '-' || text.charAt(pos) == '.')) {
        pos++;
      }
    }
    if (start == pos) {
      throw error("XPST0003", "a name expected at " + describeHere());
    }
    return text.substring(start, pos);
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  private boolean isName() {
    return pos < text.length() && isNameStart(text.charAt(pos));
  }

  private String uriLiteral() throws XQueryException {
    char c = peek();
    if (c != '"' && c != '\'') {
      throw error("XPST0003", "a URI literal expected at " + describeHere());
    }
    return ((oracle.xml.xquery.tokens.AtomicToken) literal()).serialize();
  }

  /** A string or numeric literal as an atomic token. */
  private Token literal() throws XQueryException {
    char q = peek();
    if (q == '"' || q == '\'') {
      StringBuilder sb = new StringBuilder();
      int start = pos++;
      while (true) {
        if (pos >= text.length()) {
          throw errorAt("XPST0003", "unterminated string literal", start);
        }
        char c = text.charAt(pos++);
        if (c == q && pos < text.length() && text.charAt(pos) == q) {
          sb.append(q);
          pos++;
        } else if (c == q) {
          break;
        } else if (c == '&') {
          int end = text.indexOf(';', pos);
          if (end < 0) {
            throw errorAt("XPST0003", "unterminated character reference", pos - 1);
          }
          sb.append(entity(text.substring(pos, end), pos - 1));
          pos = end + 1;
        } else {
          sb.append(c);
        }
      }
      skip();
      return BasicTokenFactory.INSTANCE.createString(sb.toString());
    }
    int start = pos;
    while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
      pos++;
    }
    boolean dbl = pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E');
    if (dbl) {
      pos++;
      if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
        pos++;
      }
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        pos++;
      }
    }
    String n = text.substring(start, pos);
    if (n.isEmpty() || (pos < text.length() && isNameStart(text.charAt(pos)))) {
      throw unsupportedAt(describeAt(start), start);
    }
    skip();
    try {
      if (dbl) {
        return BasicTokenFactory.INSTANCE.createDouble(Double.parseDouble(n));
      }
      return n.indexOf('.') >= 0 ? BasicTokenFactory.INSTANCE.createDecimal(new BigDecimal(n))
        : BasicTokenFactory.INSTANCE.createInteger(new BigInteger(n));
    } catch (NumberFormatException e) {
      throw errorAt("XPST0003", "bad numeric literal " + n, start);
    }
  }

  private String entity(String ref, int at) throws XQueryException {
    String[][] named = {{"lt", "<"}, {"gt", ">"}, {"amp", "&"}, {"quot", "\""}, {"apos", "'"}};
    for (String[] e : named) {
      if (e[0].equals(ref)) {
        return e[1];
      }
    }
    try {
      if (ref.startsWith("#x")) {
        return new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
      }
      if (ref.startsWith("#")) {
        return new String(Character.toChars(Integer.parseInt(ref.substring(1))));
      }
    } catch (IllegalArgumentException e) {
      // reported below
    }
    throw errorAt("XPST0003", "bad character reference &" + ref + ";", at);
  }

  // ---------------------------------------------------------------- scanning

  /** Skips white space and (nested) comments. */
  private void skip() throws XQueryException {
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (Character.isWhitespace(c)) {
        pos++;
      } else if (text.startsWith("(:", pos)) {
        int start = pos;
        int depth = 0;
        do {
          if (pos >= text.length()) {
            throw errorAt("XPST0003", "unterminated comment", start);
          }
          if (text.startsWith("(:", pos)) {
            depth++;
            pos += 2;
          } else if (text.startsWith(":)", pos)) {
            depth--;
            pos += 2;
          } else {
            pos++;
          }
        } while (depth > 0);
      } else {
        return;
      }
    }
  }

  private char peek() {
    return pos < text.length() ? text.charAt(pos) : 0;
  }

  private boolean accept(String s) throws XQueryException {
    if (!text.startsWith(s, pos)) {
      return false;
    }
    pos += s.length();
    skip();
    return true;
  }

  private void expect(String s) throws XQueryException {
    if (!accept(s)) {
      throw error("XPST0003", "\"" + s + "\" expected at " + describeHere());
    }
  }

  /** True if the next token is the keyword w. */
  private boolean isWord(String w) {
    int end = pos + w.length();
    return text.startsWith(w, pos)
      && (end == text.length() || !(Character.isLetterOrDigit(text.charAt(end)) || "-_.:".indexOf(text.charAt(end)) >= 0));
  }

  private boolean word(String w) throws XQueryException {
    if (!isWord(w)) {
      return false;
    }
    pos += w.length();
    skip();
    return true;
  }

  private void expectWord(String w) throws XQueryException {
    if (!word(w)) {
      throw error("XPST0003", "\"" + w + "\" expected at " + describeHere());
    }
  }

  private String describeHere() {
    return describeAt(pos);
  }

  /** Names the construct starting at the position: a known keyword's construct, or the text there. */
  private String describeAt(int at) {
    if (at >= text.length()) {
      return "end of query";
    }
    int end = at;
    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "-_".indexOf(text.charAt(end)) >= 0)) {
      end++;
    }
    String w = text.substring(at, end);
    if (end < text.length() && (text.charAt(end) == ':' || text.charAt(end) == '(') && !w.isEmpty()) {
      return "function call";
    }
    for (String[] c : CONSTRUCTS) {
      if (c[0].equals(w)) {
        return c[1];
      }
    }
    for (String[] c : SYMBOLS) {
      if (text.startsWith(c[0], at)) {
        return c[1];
      }
    }
    if (Character.isDigit(text.charAt(at))) {
      return "numeric literal";
    }
    String rest = text.substring(at, Math.min(text.length(), at + 20));
    int nl = rest.indexOf('\n');
    return "'" + (nl >= 0 ? rest.substring(0, nl) : rest).trim() + "'";
  }

  // ---------------------------------------------------------------- errors

  private XQuerySourceLocation location(int at) {
    int line = 1;
    int col = 1;
    for (int i = 0; i < at && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
        col = 1;
      } else {
        col++;
      }
    }
    XQuerySourceLocation loc = new XQuerySourceLocation(uri);
    loc.setLineColumn(line, col);
    return loc;
  }

  private XQueryException unsupported(String construct) {
    return unsupportedAt(construct, pos);
  }

  private XQueryException unsupportedAt(String construct, int at) {
    return errorAt("XPST0003", "unsupported construct: " + construct, at);
  }

  private XQueryException error(String code, String message) {
    return errorAt(code, message, pos);
  }

  private XQueryException errorAt(String code, String message, int at) {
    XQuerySourceLocation loc = location(at);
    return new StaticError(BasicTokenFactory.INSTANCE.createQName(code, ERR, "err"),
                           code + ": " + message + " (line " + loc.line() + ", column " + loc.column() + ")", loc);
  }

  private static XQueryException withCause(XQueryException e, Throwable cause) {
    e.initCause(cause);
    return e;
  }

  /** A static error with its own code and message. */
  private static final class StaticError extends XQueryStaticException {
    private static final long serialVersionUID = 1L;

    StaticError(QNameToken code, String message, XQuerySourceLocation loc) {
      super(code, message, null, loc);
    }
  }

  // ---------------------------------------------------------------- query text

  /** The text of a query or module entity: a String, bytes or stream (UTF-8), a Reader or a StreamSource. */
  public static String readText(OXQEntity entity) throws XQueryException {
    Object data = entity.getData();
    try {
      if (data instanceof StreamSource) {
        StreamSource s = (StreamSource) data;
        data = s.getReader() != null ? s.getReader()
          : s.getInputStream() != null ? s.getInputStream() : URI.create(s.getSystemId()).toURL().openStream();
      }
      if (data instanceof String) {
        return (String) data;
      }
      if (data instanceof byte[]) {
        return new String((byte[]) data, StandardCharsets.UTF_8);
      }
      if (data instanceof InputStream) {
        try (InputStream in = (InputStream) data) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
      if (data instanceof Reader) {
        try (Reader in = (Reader) data) {
          return FileUtils.slurpReader(in);
        }
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new StaticError(BasicTokenFactory.INSTANCE.createQName("XQST0059", ERR, "err"),
                            "XQST0059: cannot read " + e.getMessage(), null);
    } finally {
      for (java.io.Closeable c : entity.getCloseables()) {
        try {
          c.close();
        } catch (IOException e) {
          // the text is read; nothing else to do
        }
      }
    }
    throw new IllegalArgumentException(String.valueOf(data));
  }

  /** The system id of a query entity, or null. */
  public static String systemId(OXQEntity entity) {
    return entity.getData() instanceof StreamSource ? ((StreamSource) entity.getData()).getSystemId() : null;
  }
}
