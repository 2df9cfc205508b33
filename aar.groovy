// AAR support for a plain Maven build (gmavenplus, phase initialize):
//  1. every resolved AAR -> its classes.jar on the classpath 
//  2. res/ of every AAR + src/main/res are filtered so that aapt v1 (Debian, API 29 framework-res) accepts them
//  3. one `aapt package` run -> target/aapt/resources.ap_ + R.java for the app and EVERY library package (same ids)
//  4. com/android/tools/test_config.properties for Robolectric's binary resources mode
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

def P = project.properties
def aaptExe   = P['aapt.exe'] ?: 'aapt'
def fwApk     = P['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def manifest  = new File(project.basedir, P['android.manifest'] ?: 'src/main/AndroidManifest.xml')
def appRes    = new File(project.basedir, P['android.res'] ?: 'src/main/res')
def appAssets = new File(project.basedir, P['android.assets'] ?: 'src/main/assets')
def target    = new File(project.build.directory)
def jarDir    = new File(target, 'aar-classes')
def aarDir    = new File(target, 'aar')           // raw extracted res/ + manifest + R.txt per AAR
def work      = new File(target, 'aapt')          // filtered res, resources.ap_
def genDir    = new File(target, 'generated-sources/aapt-r')
def cfgDir    = new File(target, 'generated-test-resources/aapt')

// ---------- 1. classes.jar + raw res per AAR ----------
def handler = new DefaultArtifactHandler('aar')
handler.extension = 'jar'; handler.language = 'java'; handler.addedToClasspath = true
def libs = []   // [key, pkg, resDir]
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def key = "${a.groupId}__${a.artifactId}__${a.version}"
  def jar = new File(jarDir, key + '.jar'); def dir = new File(aarDir, key)
  if (!jar.exists() || jar.lastModified() < a.file.lastModified()) {
    jarDir.mkdirs(); dir.deleteDir(); dir.mkdirs()
    new ZipFile(a.file).withCloseable { z ->
      def e = z.getEntry('classes.jar')
      if (e != null) { jar.withOutputStream { o -> o << z.getInputStream(e) } }
      else { new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close() }
      z.entries().findAll { !it.directory && (it.name.startsWith('res/') || it.name in ['AndroidManifest.xml', 'R.txt']) }.each { x ->
        def f = new File(dir, x.name); f.parentFile.mkdirs(); f.withOutputStream { o -> o << z.getInputStream(x) }
      }
    }
  }
  def mf = new File(dir, 'AndroidManifest.xml')
  def pkg = mf.exists() ? ((mf.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }) : null
  def rtxt = new File(dir, 'R.txt')
  libs << [key: key, pkg: (rtxt.exists() && rtxt.length() > 0) ? pkg : null, res: new File(dir, 'res')]
  a.file = jar
  a.artifactHandler = handler
}

// ---------- 2. filter res for aapt v1 + API-29 framework ----------
// public framework resources ("type/name") known to the -I framework-res.apk
def pub = new HashSet<String>()
def dump = [aaptExe, 'dump', 'resources', fwApk].execute()
dump.inputStream.eachLine { l ->
  def m = l =~ /spec resource 0x\w+ android:([\w-]+)\/([\w.]+): flags=0x(\w+)/
  if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L)) pub << (m.group(1) + '/' + m.group(2))
}
dump.waitFor()
if (pub.size() < 1000) throw new IllegalStateException("could not read public resources of ${fwApk}")

def stats = new TreeMap<String, Integer>().withDefault { 0 }
def compatAttrs = new TreeSet<String>()
def refPat = ~/^([?@])android:(?:([a-z-]+)\/)?([\w.]+)$/
def fixRef = { String v ->            // unknown @android:type/name or ?android:attr/name
  def m = refPat.matcher(v.trim())
  if (!m.matches()) return v
  def type = m.group(2) ?: 'attr'
  if (pub.contains(type + '/' + m.group(3))) return v
  stats["ref ${type}"]++
  return type == 'color' ? '#FF808080' : '@null'
}
// <macro> (aapt2 only): collect from every library, inline @macro/x
def macros = [:]
def allRes = ([appRes] + libs*.res).findAll { it.isDirectory() }
allRes.each { r -> r.eachDir { d -> if (d.name.startsWith('values')) d.eachFileMatch(~/.*\.xml/) { f ->
  (f.text =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { all, n, v -> macros[n] = v.trim() } } } }
def inlineMacros = { String s ->
  int guard = 0
  while (s.contains('@macro/') && guard++ < 10) s = s.replaceAll(/@macro\/([\w.]+)/) { all, n -> macros.containsKey(n) ? macros[n] : all }
  s
}

def dbf = DocumentBuilderFactory.newInstance()   // namespace-unaware: attributes stay "android:foo"
def tf = TransformerFactory.newInstance()
def isUnknownAndroidAttr = { String n -> n.startsWith('android:') && !pub.contains('attr/' + n.substring(8)) }
def elems = { node -> def l = []; def c = node.childNodes; for (int i = 0; i < c.length; i++) if (c.item(i).nodeType == 1) l << c.item(i); l }
def fixTextRefs
fixTextRefs = { node, boolean[] ch ->
  def c = node.childNodes
  for (int i = 0; i < c.length; i++) {
    def n = c.item(i)
    if (n.nodeType == 3 && n.nodeValue.trim().startsWith('?android:') || n.nodeType == 3 && n.nodeValue.trim().startsWith('@android:')) {
      def v = fixRef(n.nodeValue); if (v != n.nodeValue) { n.nodeValue = v; ch[0] = true }
    } else if (n.nodeType == 1) fixTextRefs(n, ch)
  }
}
def fixAttrs
fixAttrs = { el, boolean[] ch ->       // non-values XML: drop unknown android:* attributes, fix refs in values
  def at = el.attributes
  for (int i = at.length - 1; i >= 0; i--) {
    def a = at.item(i)
    if (isUnknownAndroidAttr(a.nodeName)) { stats["xml attr ${a.nodeName}"]++; el.removeAttribute(a.nodeName); ch[0] = true; continue }
    def v = fixRef(a.nodeValue)
    if (v.startsWith('@id/')) { v = '@+id/' + v.substring(4); stats['@id forward ref']++ }   // aapt2 allows forward @id refs, aapt1 not
    if (v != a.nodeValue) { a.nodeValue = v; ch[0] = true }
  }
  elems(el).each { fixAttrs(it, ch) }
}
def filterValues = { doc, boolean[] ch ->
  def root = doc.documentElement
  elems(root).each { e ->
    switch (e.nodeName) {
      case 'macro': root.removeChild(e); ch[0] = true; stats['macro']++; break
      case 'id':     // aapt2 short form -> <item type="id" name="..."/>
        def item = doc.renameNode(e, null, 'item'); item.setAttribute('type', 'id'); ch[0] = true; stats['<id>']++; break
      case 'dimen':  // aapt1 rejects fractions in <dimen>, accepts <item type="dimen">
        if (e.textContent.trim() ==~ /[-0-9.]+%p?/) { def item = doc.renameNode(e, null, 'item'); item.setAttribute('type', 'dimen'); ch[0] = true; stats['fraction dimen']++ }
        break
      case 'declare-styleable':
        def seen = [] as Set
        elems(e).findAll { it.nodeName == 'attr' }.each { a ->
          def n = a.getAttribute('name')
          if (!seen.add(n)) { e.removeChild(a); ch[0] = true; stats['dup styleable attr']++; return }
          if (n.startsWith('android:')) {
            if (a.hasAttribute('format')) { a.removeAttribute('format'); ch[0] = true; stats['format on android: attr']++ }
            if (!pub.contains('attr/' + n.substring(8))) {   // keep the styleable index (library code reads it): local stand-in attr
              a.setAttribute('name', 'android_' + n.substring(8)); compatAttrs << n.substring(8); ch[0] = true; stats["styleable ${n}"]++
            }
          }
        }
        break
      case 'style':
        if (e.hasAttribute('parent')) { def p = e.getAttribute('parent'); if (fixRef(p) != p) { e.removeAttribute('parent'); ch[0] = true } }
        elems(e).findAll { it.nodeName == 'item' && isUnknownAndroidAttr(it.getAttribute('name')) }.each {
          e.removeChild(it); ch[0] = true; stats["style item ${it.getAttribute('name')}"]++ }
        break
      case 'attr':
        if (isUnknownAndroidAttr(e.getAttribute('name'))) { root.removeChild(e); ch[0] = true }
        break
    }
  }
  fixTextRefs(root, ch)
}
def filterDir = { File src, File dst ->
  dst.deleteDir()
  src.eachFileRecurse { f ->
    if (f.directory) return
    def out = new File(dst, src.toPath().relativize(f.toPath()).toString()); out.parentFile.mkdirs()
    if (!f.name.endsWith('.xml')) { out.bytes = f.bytes; return }
    def text = f.getText('UTF-8'); def orig = text
    text = inlineMacros(text)
    boolean[] ch = [text != orig] as boolean[]
    def doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes('UTF-8')))
    if (f.parentFile.name.startsWith('values')) filterValues(doc, ch) else fixAttrs(doc.documentElement, ch)
    if (!ch[0]) { out.bytes = f.bytes; return }
    def t = tf.newTransformer(); t.setOutputProperty(OutputKeys.ENCODING, 'UTF-8')
    out.withOutputStream { o -> t.transform(new DOMSource(doc), new StreamResult(o)) }
  }
}
def resDirs = []
if (appRes.isDirectory()) { def d = new File(work, 'res/_app'); filterDir(appRes, d); resDirs << d }
libs.findAll { it.res.isDirectory() }.each { l -> def d = new File(work, "res/${l.key}"); filterDir(l.res, d); resDirs << d }
def compat = new File(work, 'res/_compat'); compat.deleteDir()
if (compatAttrs) {
  new File(compat, 'values').mkdirs()
  new File(compat, 'values/compat_attrs.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    compatAttrs.collect { "  <attr name=\"android_${it}\" format=\"float|integer|boolean|color|dimension|reference|string|fraction\"/>" }.join('\n') + '\n</resources>\n'
  resDirs << compat
}
log.info("aapt filter: ${stats}")

// ---------- 3. aapt package ----------
def appPkg = (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
def extra = ((libs*.pkg + (P["android.extra.packages"] ?: "").tokenize(":")).findAll { it && it != appPkg } as LinkedHashSet).join(':')
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(work, 'resources.ap_')
def cmd = [aaptExe, 'package', '-f', '-m', '--no-crunch', '--auto-add-overlay', '-M', manifest.path, '-I', fwApk,
           '-F', apk.path, '-J', genDir.path, '--extra-packages', extra]
resDirs.each { cmd += ['-S', it.path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
def pr = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def outText = pr.inputStream.text
if (pr.waitFor() != 0) {
  new File(work, 'aapt.log').text = outText
  throw new IllegalStateException("aapt failed (full log: ${work}/aapt.log):\n" + outText.readLines().take(40).join('\n'))
}
project.addCompileSourceRoot(genDir.path)

// ---------- 4. Robolectric binary-resources config ----------
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = manifest.absolutePath
props['android_resource_apk'] = apk.absolutePath
props['android_custom_package'] = appPkg
cfg.withOutputStream { props.store(it, 'generated by aar.groovy') }
project.addTestResource(new Resource(directory: cfgDir.path))
log.info("aapt: ${resDirs.size()} res dirs, R for ${appPkg} + ${extra.split(':').size()} library packages -> ${genDir}; ${apk}")
